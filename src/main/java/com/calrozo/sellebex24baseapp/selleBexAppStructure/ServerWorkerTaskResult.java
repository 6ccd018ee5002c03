/*
 * Carries the outcome of one server worker task: which task ran (a TASK_ code), whether it
 * succeeded or failed (a TASK_RESULT_ code), and a message. The constructor sets all three without
 * checking them, and there are no setters.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure;

public class ServerWorkerTaskResult {
    public static final int TASK_USER_LOGIN = 1;
    public static final int TASK_ADD_COINS = 2;
    public static final int TASK_APPLY_PROMO_CODE = 3;
    public static final int TASK_SPEND_COINS = 4;

    public static final int TASK_RESULT_SUCCESS = 1;
    public static final int TASK_RESULT_ERROR = 2;

    private int mTaskType;
    private int mTaskResult;
    private String mMessage;

    public ServerWorkerTaskResult(int taskType, int taskResult, String message){
        mTaskType = taskType;
        mTaskResult = taskResult;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getTaskResult() {
        return mTaskResult;
    }

    public int getTaskType() {
        return mTaskType;
    }
}
