/*
 * Retrofit interface: query issues a GET to the servlet's queryNasalis action with birthdateCode
 * and chipid as query parameters, emitting a parsed Dog.
 */
package works.tonny.mobile.demo6.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

import works.tonny.mobile.demo6.dog.Dog;

public interface NoseInputQuery {
    @GET("/servlet/EditCsvClient?action=queryNasalis")
    Observable<Dog> query(@Query("birthdateCode") String birthdateCode, @Query("chipid") String chipid);
}
