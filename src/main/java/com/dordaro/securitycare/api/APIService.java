/*
 * Declares Retrofit endpoints as GET requests whose arguments travel as query parameters; each
 * method returns an unexecuted Call that the caller runs with execute or enqueue.
 */
package com.dordaro.securitycare.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIService {

    @GET("/code_verify")
    Call<APIResponse> getCodeVerification(@Query("activationcode") String activationCode,
                                          @Query("uid") String uid);

    @GET("/userIsOkayAlert")
    Call<DefaultResponse> notifyUserOkay(@Query("user") String user);

    @GET("/update_location_user")
    Call<APIResponse> updateTarget(@Query("tokenId") String tokenId);

    @GET("/notify_gps_off")
    Call<APIResponse> notifyGPSOff(@Query("uid") String uid);
}
