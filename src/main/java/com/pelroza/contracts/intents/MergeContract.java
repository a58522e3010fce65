/*
 * Status codes and extra key names used when the merge service reports its progress to a receiver.
 */
package com.pelroza.contracts.intents;

/**
 * MergeContract
 * <p/>
 * Interface for message exchange in the merge service
 * <p/>
 */
public class MergeContract {

    public static final String TAG = "MergeService";

    /**
     * Running, finished and error are 0, 1 and 2, so each status is a distinct int a listener can
     * switch on.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    /**
     * Key for the receiver extra; the keys after it name the result, start, finish and error
     * entries.
     */
    public static final String RECEIVER_FLAG = "receiver";
    public static final String RESULT_FLAG = "result";
    public static final String START_FLAG = "start";
    public static final String FINISH_FLAG = "finish";
    public static final String ERROR_FLAG = "error";






}
