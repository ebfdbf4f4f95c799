package app.rtmp;

import com.quanoria.uv.Responder;

/**
 * An invocation sent to the server and the responder that waits for its _result or _error.
 */
public final class PendingInvocation {

    public final CommandMessage invocation;

    public final Responder responder;

    public PendingInvocation(CommandMessage invocation, Responder responder) {
        this.invocation = invocation;
        this.responder = responder;
    }
}
