/*
 * A checked exception that carries an optional detail string, often the raw server status.
 * setDetail returns the same instance, so it can be chained onto the constructor.
 */
package app.auth.logic;

public class ServiceException extends Exception {
    private String detail = null;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable e) {
        super(e);
    }

    public ServiceException setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public String getDetail() {
        return this.detail;
    }
}
