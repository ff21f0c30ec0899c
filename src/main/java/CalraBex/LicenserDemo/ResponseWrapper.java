package CalraBex.LicenserDemo;

/**
 * The account server's reply, read by Gson: a success flag, a code, a message and the data.
 */
public class ResponseWrapper<T> {

    private boolean success;
    private int code;
    private String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ResponseWrapper{success=" + success + ", code=" + code + ", message=" + message + ", data=" + data + '}';
    }
}
