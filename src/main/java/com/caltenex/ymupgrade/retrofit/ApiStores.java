/*
 * Declares the firmware server API for Retrofit: one GET query taking a token and version and
 * returning the latest firmware info as an Observable.
 */
package com.caltenex.ymupgrade.retrofit;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiStores {

    /**
     * Base URL read from the crp.base.url system property, with a built-in default.
     */
    String CRP_BASE_URL = System.getProperty("crp.base.url", "https://api.firmware.example/");

    public static final String TOKEN = "111111";
    public static final String VERSION = "YAM-NC1-1.0";


    /**
     * 获取设备最新的固件版本
     *
     * @param token token
     * @param version 版本信息
     * @return 固件版本信息
     */
    @GET("iot/upgrade")
    Observable<FirmwareVersionInfo> checkDeviceFirmwareVersion(@Query("token") String token,
                                                               @Query("version") String version);
}
