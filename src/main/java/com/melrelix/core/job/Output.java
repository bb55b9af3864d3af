/*
 * Holds the kept output lines of a run as a head list, a tail list and a truncated flag, and
 * converts them to text, JSON and protobuf. Lines are fed one at a time into the nested Builder,
 * which trims them to a line and character budget. Its build method then produces an Output, and
 * the File constructor uses it with the default limits. An untruncated Output from Builder has
 * every line in the head and an empty tail. Lines from an exception are not limited.
 */
package com.melrelix.core.job;

import com.melrelix.core.JSON;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The output lines of a run. Long output keeps its head and its tail; the lines between them are
 * dropped and the output is marked truncated.
 */
public class Output implements Message<Output>, JSON<Output>, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE_TAG = "output";
    public static final String JSON_HEAD = "head";
    public static final String JSON_TAIL = "tail";
    public static final String JSON_TRUNCATED = "truncated";

    /**
     * Both lists are final and returned as they are by getHead and getTail, so callers see the
     * live contents; fromJSON and fromProto refill them in place.
     */
    private final List<String> head = new ArrayList<>();
    private final List<String> tail = new ArrayList<>();
    private boolean truncated = false;

    public Output()
    {
    }

    public Output(List<String> head, List<String> tail, boolean truncated)
    {
        this.head.addAll(head);
        this.tail.addAll(tail);
        this.truncated = truncated;
    }

    /** The stack trace of an exception. */
    public Output(Exception exception)
    {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        // The stack trace is split on LF or CRLF and placed wholly in the head, with no line or
        // size limit and truncated left false.
        Collections.addAll(head, writer.toString().split("\\r?\\n"));
    }

    /** The lines of a file, kept within the default builder's limits. */
    public Output(File file) throws IOException
    {
        // Lines are trimmed as they are read, so a large file is never held whole in memory; the
        // result is then copied into this object's final lists.
        Builder builder = new Builder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            for (String line; (line = reader.readLine()) != null; ) builder.addLine(line);
        }
        Output output = builder.build();
        head.addAll(output.head);
        tail.addAll(output.tail);
        truncated = output.truncated;
    }

    public List<String> getHead() { return head; }
    public List<String> getTail() { return tail; }
    /**
     * False for any untruncated output from Builder, since build moves every line into the head.
     */
    public boolean hasTail() { return !tail.isEmpty(); }
    public boolean isTruncated() { return truncated; }
    public boolean isEmpty() { return head.isEmpty() && tail.isEmpty(); }

    /** All kept lines, head then tail. */
    public List<String> getLines()
    {
        List<String> lines = new ArrayList<>(head);
        lines.addAll(tail);
        return lines;
    }

    public String getFirstLine()
    {
        return !head.isEmpty() ? head.get(0) : !tail.isEmpty() ? tail.get(0) : "";
    }

    public String getLastLine()
    {
        return !tail.isEmpty() ? tail.get(tail.size() - 1) : !head.isEmpty() ? head.get(head.size() - 1) : "";
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(String.join("\n", head));
        // Marks the dropped middle with a line of three dots: head [a], tail [z] and truncated
        // give "a\n...\nz".
        if (truncated) sb.append("\n...");
        if (!tail.isEmpty()) sb.append('\n').append(String.join("\n", tail));
        return sb.toString();
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.put(JSON_HEAD, new JSONArray(head));
        // Tail and truncated are written only when present, and fromJSON reads their absence as an
        // empty tail and false, so the round trip is exact.
        if (!tail.isEmpty()) json.put(JSON_TAIL, new JSONArray(tail));
        if (truncated) json.put(JSON_TRUNCATED, true);
        return json;
    }

    @Override
    public Output fromJSON(JSONObject json) throws JSONException
    {
        head.clear();
        tail.clear();
        JSONArray array = json.optJSONArray(JSON_HEAD);
        for (int i = 0; array != null && i < array.length(); i++) head.add(array.getString(i));
        array = json.optJSONArray(JSON_TAIL);
        for (int i = 0; array != null && i < array.length(); i++) tail.add(array.getString(i));
        truncated = json.optBoolean(JSON_TRUNCATED, false);
        return this;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Output.Builder toProto()
    {
        ProtoJob.Output.Builder builder = ProtoJob.Output.newBuilder().addAllHead(head).addAllTail(tail);
        if (truncated) builder.setTruncated(true);
        return builder;
    }

    @Override
    public Output fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.Output proto = ProtoJob.Output.parseFrom(data);
        head.clear();
        head.addAll(proto.getHeadList());
        tail.clear();
        tail.addAll(proto.getTailList());
        truncated = proto.getTruncated();
        return this;
    }

    /**
     * Collects lines within a limit of lines and characters: the first half of each limit goes
     * to the head, the last lines that fit the rest to the tail.
     */
    public static class Builder
    {
        public static final int DEFAULT_MAX_LINES = 2000;
        public static final int DEFAULT_MAX_SIZE = 1024 * 1024;

        private final int maxLines;
        private final long maxSize;
        private final List<String> head = new ArrayList<>();
        private final Deque<String> tail = new ArrayDeque<>();
        private long headSize = 0;
        private long tailSize = 0;
        private boolean truncated = false;

        public Builder()
        {
            this(DEFAULT_MAX_LINES, DEFAULT_MAX_SIZE);
        }

        public Builder(int maxLines, int maxSize)
        {
            this.maxLines = maxLines;
            this.maxSize = maxSize;
        }

        public Builder addLine(String line)
        {
            // A line joins the head only while the tail is empty and the head stays within the
            // first half of each limit, rounded up: maxLines 2000 allows 1000 head lines, and
            // maxLines 5 allows 3. Once a line fails this test, later lines go to the tail as long
            // as it holds any.
            if (tail.isEmpty() && head.size() < maxLines / 2 + maxLines % 2 && headSize + line.length() <= (maxSize + 1) / 2)
            {
                head.add(line);
                headSize += line.length();
                return this;
            }
            tail.addLast(line);
            tailSize += line.length();
            while (!tail.isEmpty() && (head.size() + tail.size() > maxLines || headSize + tailSize > maxSize))
            {
                tailSize -= tail.removeFirst().length();
                truncated = true;
            }
            return this;
        }

        public Builder addLines(String[] lines)
        {
            for (String line : lines) addLine(line);
            return this;
        }

        public Output build()
        {
            // Without truncation, head and tail are joined into one head list, so the result shows
            // no split.
            if (!truncated)
            {
                List<String> all = new ArrayList<>(head);
                all.addAll(tail);
                return new Output(all, List.of(), false);
            }
            return new Output(head, new ArrayList<>(tail), true);
        }
    }
}
