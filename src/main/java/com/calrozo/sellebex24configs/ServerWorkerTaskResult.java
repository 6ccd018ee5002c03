/*
 * Immutable record of one finished server-worker task: which task ran, whether it succeeded, and a
 * message. Task-type and result codes share values; for example, 1 is both TASK_USER_LOGIN and
 * TASK_RESULT_SUCCESS. Each code must therefore be read through its own getter.
 */
package com.calrozo.sellebex24configs;

public class ServerWorkerTaskResult {
    public static final int TASK_RESULT_SUCCESS = 1;
    public static final int TASK_RESULT_ERROR = 2;

    public static final int TASK_USER_LOGIN = 1;
    public static final int TASK_ADD_COINS = 2;
    public static final int TASK_APPLY_PROMO_CODE = 3;
    public static final int TASK_SPEND_COINS = 4;
    public static final int TASK_ADD_EARNED_COINS = 5;
    public static final int TASK_USER_DELETED_DEBUG = 6;
    public static final int TASK_USER_RESTORE_OLD_DATA = 7;
    public static final int TASK_FOLLOW_USER = 8;

    private int mTaskType;
    private int mTaskResult;
    private String mMessage;

    public ServerWorkerTaskResult(int taskType, int taskResult, String message) {
        super();
        mTaskType = taskType;
        mTaskResult = taskResult;
        mMessage = message;
    }

    public int getTaskType() {
        return mTaskType;
    }

    public int getTaskResult() {
        return mTaskResult;
    }

    public String getMessage() {
        return mMessage;
    }
}
