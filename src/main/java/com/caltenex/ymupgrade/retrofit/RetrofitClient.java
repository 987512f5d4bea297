/*
 * Lazily builds one shared Retrofit instance with a 6-second connect timeout, Gson conversion and
 * RxJava 2 call adaptation, and caches an ApiStores service built from it. The first getRetrofit
 * call also installs a global RxJava error handler that filters errors which can no longer reach a
 * subscriber.
 */
package com.caltenex.ymupgrade.retrofit;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Seconds; only the connect timeout is set, read and write keep OkHttp's defaults.
     */
    private static final long CONNECTION_TIME = 6;

    private static Retrofit mRetrofit;

    private static ApiStores mApiStores;

    public static Retrofit getRetrofit() {
        // Built on first use; later calls return the same instance.
        if (null == mRetrofit) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(CONNECTION_TIME, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = builder.build();

            mRetrofit = new Retrofit.Builder()
                    .baseUrl(ApiStores.CRP_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build();

            // Installed once, together with the first build; before that RxJava's default handler
            // applies.
            setErrorHandler();
        }
        return mRetrofit;
    }

    public static ApiStores getApiStores() {
        if (null == mApiStores) {
            mApiStores = getRetrofit().create(ApiStores.class);
        }
        return mApiStores;
    }

    private static void setErrorHandler() {
        /**
         *设置RxJava的全局错误处理
         */
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                /**
                 *取出UndeliverableException包装的原始异常
                 ** */
                if (throwable instanceof UndeliverableException) {
                    // A wrapper with no cause leaves null here, which matches none of the checks
                    // below and is dropped.
                    throwable = throwable.getCause();
                }
                /**
                 *网络异常和中断异常直接忽略
                 ** */
                if ((throwable instanceof IOException) || (throwable instanceof InterruptedException)) {
                    return;
                }
                /**
                 *其余异常交给当前线程的未捕获异常处理器
                 ** */
                if ((throwable instanceof NullPointerException) || (throwable instanceof IllegalArgumentException)) {
                    // These types are passed to the thread's uncaught-exception handler; any type
                    // not named in this method falls through and is silently dropped.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                    return;
                }
                if (throwable instanceof IllegalStateException) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                    return;
                }
            }
        });
    }
}
