package backend;

/**
 * A refusal the app reads from the body: the server answers HTTP 200 with {"error": message},
 * because the app's callers read response.body() (null on other statuses) and then ServerResponse
 * turns "error" into an exception whose text the screen shows.
 */
final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    ApiError(String message) {
        super(message);
    }
}
