/*
 * An immutable outcome of a command or query, a success flag with a message that is never null,
 * convertible to and from protobuf and to readable text.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoMessage;

import java.io.Serializable;

/**
 * The outcome of a command or query: success or failure, with a message.
 */
public class Result implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String message;

    public Result(boolean success, String message)
    {
        this.success = success;
        // A null message becomes "", so toProto, whose protobuf setter rejects null, and
        // toString's isEmpty test never see null.
        this.message = message != null ? message : "";
    }

    public static Result success()
    {
        return new Result(true, "");
    }

    public static Result failure(String message)
    {
        return new Result(false, message);
    }

    public boolean wasSuccess()
    {
        return this.success;
    }

    public String getMessage()
    {
        return this.message;
    }

    public ProtoMessage.Result.Builder toProto()
    {
        return ProtoMessage.Result.newBuilder().setSuccess(this.success).setMessage(this.message);
    }

    /**
     * An unset proto message reads back as "", matching what success() holds.
     */
    public static Result fromProto(ProtoMessage.Result proto)
    {
        return new Result(proto.getSuccess(), proto.getMessage());
    }

    @Override
    public String toString()
    {
        // For example failure("Disk full") gives "failure - Disk full", and success() gives just
        // "success".
        return (this.success ? "success" : "failure") + (this.message.isEmpty() ? "" : " - " + this.message);
    }
}
