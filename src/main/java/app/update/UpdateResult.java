package app.update;

/**
 * Immutable pair of a check status and the release, which the shown callers set only with status
 * 1.
 */
public final class UpdateResult {
    // 1: update found, 2: no update, 3: index could not be read
    public final int status;
    public final ReleaseInfo info;

    public UpdateResult(int status, ReleaseInfo info) {
        this.status = status;
        this.info = info;
    }
}
