/*
 * Outcome of a request: success carries data, failure carries a status and message.
 */
package app.rest;

public final class Result<T> {
    
    private Status status;
    private String error;
    private T data;
    
    public Result(T data) {
        this.status = Status.SUCCESS;
        this.data = data;
    }
    
    /**
     * Leaves data null; TokenManager checks status and error before calling getData.
     */
    public Result(Status status, String error) {
        this.status = status;
        this.error = error;
    }

    public final Status getStatus() {
        return status;
    }

    public final String getError() {
        return error;
    }

    public final T getData() {
        return data;
    }
    
    
}
