/*
 * Retry loop behind the requests in HttpServerAgentImpl. A result that isSuccess rejects is
 * followed by a 200 ms pause, even after the last attempt, while an exception from doWork is
 * logged and the next attempt starts at once.
 */
package com.android.obar.http;

/**
 * 带重试的任务：最多执行 RETRY_TIME 次 doWork，直到 isSuccess 返回 true。
 * 每次执行后都会调用 reslease。
 * 
 * @param <Param>
 * @param <Result>
 */
public abstract class HttpRetryTask<Param, Result> {

    /**
     * 重试次数。
     */
    private static final int RETRY_TIME = 3;

    /**
     * reslease runs in finally, so it also runs after the successful attempt, before its result
     * reaches the caller; after three failures the latest value doWork returned is given back, or
     * null if none returned.
     */
    public Result execute(Param... params) {
        Result t = null;
        for (int i = 0; i < RETRY_TIME; i++) {
            try {
                t = doWork(params);
                if (isSuccess(t)) {
                    return t;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                reslease();
            }
        }
        return t;
    }

    public abstract Result doWork(Param... params);

    public abstract boolean isSuccess(Result t);

    /**
     * 释放资源。
     */
    public abstract void reslease();
}
