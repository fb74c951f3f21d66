package works.tonny.mobile.common;

/**
 * 表示callActivity需要登录
 */
public interface Authed {
}
