package works.tonny.mobile.demo6.dog;

/**
 * A dog as the nose-print query (api.NoseInputQuery) returns it; no caller reads its members yet.
 */
public class Dog {
}
