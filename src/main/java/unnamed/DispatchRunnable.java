/*
 * Runs one deferred action, chosen in run() by the integer kind, on the target and payload objects
 * given at construction. Kind 2 does the most work: it takes an RTSP message already split into
 * lines, and either completes the client's pending request with the same CSeq or answers a request
 * the server sent with a 405 reply. The other kinds forward a payload to a listener or callback,
 * run a task with latch, completion or thread-local bookkeeping around it, update player fields
 * and analytics, cancel jobs, or remove entries. Kind 25 starts a thread that runs a kind-26
 * instance, and that instance releases a wake lock in the default branch.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.PowerManager;
import android.util.SparseArray;

import androidx.work.impl.StartStopToken;
import androidx.work.impl.background.greedy.TimeLimiter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(): 0 through 24 have their own cases, 25 starts the release
     * thread, and every other value takes the wake-lock release path.
     */
    public final int kind;
    /**
     * The types of target and payload depend on kind; a pair that does not match its branch fails
     * with ClassCastException when run() casts it.
     */
    public final Object payload;
    public final Object target;

    /**
     * Takes target first and kind last, the reverse of the other constructor's order.
     */
    public DispatchRunnable(Object target, Object payload, Object flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * The kind-25 branch uses this form to build the kind-26 runnable it hands to a new thread.
     */
    public DispatchRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Hands the result to the dispatcher's consumer on whichever thread runs this
                // instance.
                DispatchResult result = (DispatchResult) payload;
                ((ResultDispatcher) target).resultConsumer.accept(result);
                break;
            }
            case 1: {
                Typeface typeface = (Typeface) payload;
                ((TypefaceReceiver) target).onTypeface(typeface);
                break;
            }
            // Messages arrive as a line list: entry 0 is the start line, headers run up to the
            // first empty entry, and the entries after it form the body.
            case 2: {
                RtspSession session = (RtspSession) target;
                FrozenList response = (FrozenList) payload;
                // The client whose request table, channel, state and listeners this message
                // affects is held in the session's payload.
                RtspClient client = (RtspClient) session.payload;

                // Calling getClass() here and below forces a NullPointerException on a null
                // reference at that point, before any further parsing.
                client.getClass();
                // Starts empty because indexOf uses it to find the blank line between headers and
                // body; only the response path later replaces it with the joined body.
                String messageBody = "";
                RtspMessageChannel messageChannel = client.messageChannel;
                SparseArray pendingRequests = client.pendingRequests;
                Pattern statusLinePattern = RtspMessages.STATUS_LINE_PATTERN;

                // A start line matching the status-line pattern is a response to one of the
                // client's requests; any other line is treated further down as a request sent by
                // the server.
                Matcher matcher = statusLinePattern.matcher((CharSequence) response.get(0));
                if (matcher.matches()) {
                    Matcher statusLineMatcher = statusLinePattern.matcher((CharSequence) response.get(0));
                    Checks.checkArgument(statusLineMatcher.matches());

                    String statusCodeText = statusLineMatcher.group(1);
                    statusCodeText.getClass();

                    // A non-numeric status throws NumberFormatException here, outside the try
                    // block, so it propagates out of run instead of becoming a playback failure.
                    int statusNumber = Integer.parseInt(statusCodeText);
                    // For lines [status line, CSeq header, empty, body line] the blank entry is at
                    // index 2, so headers come from index 1 only and the body from index 3 on;
                    // with no blank line indexOf gives -1 and the check fails.
                    int blankLineIndex = response.indexOf(messageBody);
                    Checks.checkArgument(blankLineIndex > 0);

                    List subList = response.subList(1, blankLineIndex);

                    HeadersBuilder builder = new HeadersBuilder(1);
                    builder.addAllLines(subList);
                    MessageHeaders headers = new MessageHeaders(builder);

                    String separator = RtspMessages.LINE_SEPARATOR;
                    LineJoiner bodyJoiner = new LineJoiner(separator);
                    int bodyStart = blankLineIndex + 1;
                    List subList2 = response.subList(bodyStart, response.size());

                    // The body lines are rejoined with the protocol line separator, so a
                    // multi-line body keeps its line structure.
                    messageBody = bodyJoiner.join(subList2);

                    // CSeq is mandatory: a null value throws NullPointerException and a
                    // non-numeric one NumberFormatException, both before the try block.
                    String cSeqText = headers.get("CSeq");
                    cSeqText.getClass();

                    int responseCSeq = Integer.parseInt(cSeqText);
                    SessionListener messageCallback = client.sessionListener;
                    // Responses are matched to requests by CSeq; when no entry is pending under
                    // that number, as with a repeated CSeq, nothing happens and the case ends.
                    PendingRequest request = (PendingRequest) pendingRequests.get(responseCSeq);

                    if (request != null) {
                        // Removing the entry first means a second response with the same CSeq
                        // finds nothing and is ignored.
                        pendingRequests.remove(responseCSeq);

                        int methodId = request.method;
                        try {
                            // Status 200 goes to the per-method switch below; 401 may retry with
                            // credentials, 461 reports a transport failure, 301 and 302 follow a
                            // redirect, and every other status is dispatched as a failure.
                            if (statusNumber != 200) {
                                if (statusNumber != 401) {
                                    if (statusNumber != 461) {
                                        if (statusNumber != 301 && statusNumber != 302) {
                                            // For method 2 and status 404 the message is the
                                            // method's name, a space and 404.
                                            client.dispatchError(new PlaybackFailure(RtspMessages.methodName(methodId) + " " + statusNumber));
                                            break;
                                        }

                                        // A state of -1 is left unchanged; any other state returns
                                        // to 0 before the redirect is followed.
                                        if (client.state != -1) {
                                            client.state = 0;
                                        }

                                        String locationHeader = headers.get("Location");
                                        if (locationHeader == null) {
                                            messageCallback.onSessionFailure("Redirection without new location.", null);
                                            break;
                                        }

                                        // The Location value replaces the client URI, and its user
                                        // info, if present, replaces the credentials; otherwise
                                        // the old credentials stay.
                                        Uri uri = Uri.parse(locationHeader);
                                        client.uri = uri;

                                        UserInfo userInfo = RtspMessages.parseUserInfo(uri);
                                        if (userInfo != null) {
                                            client.userInfo = userInfo;
                                        }

                                        Uri resolvedUri = client.uri;
                                        String sessionId = client.sessionId;
                                        messageChannel.getClass();

                                        // Re-sends method 2, asking for application/sdp, to the
                                        // new URI with the current session id.
                                        messageChannel.sendRequest(messageChannel.buildRequest(2, sessionId, ArrayFrozenMap.create(1, new Object[]{"Accept", "application/sdp"}, null), resolvedUri));
                                        break;
                                    }

                                    String unsupportedTransportMessage = RtspMessages.methodName(methodId) + " " + statusNumber;
                                    // Reads Transport from the original request, not the response;
                                    // a null value throws NullPointerException, which the catch
                                    // blocks below do not handle.
                                    String transportHeader = request.headers.get("Transport");
                                    transportHeader.getClass();

                                    Exception exception;
                                    // Only a 461 to method 10 whose request Transport lacked the
                                    // substring TCP becomes UnsupportedTransportException; any
                                    // other 461 is a plain PlaybackFailure.
                                    if (methodId != 10 || transportHeader.contains("TCP")) {
                                        exception = new PlaybackFailure(unsupportedTransportMessage);
                                    } else {
                                        exception = new UnsupportedTransportException(unsupportedTransportMessage);
                                    }

                                    client.dispatchError(exception);
                                    break;
                                }

                                // At most one authentication retry: without user info, or once a
                                // retry has already been made, a 401 is dispatched as a failure.
                                if (client.userInfo == null || client.authAttempted) {
                                    client.dispatchError(new PlaybackFailure(RtspMessages.methodName(methodId) + " " + statusNumber));
                                    break;
                                }

                                // All values of the header are fetched under its canonical name;
                                // an empty list ends with the malformed error from
                                // ParsingException.malformed.
                                FrozenList authenticateHeader = headers.values.get(MessageHeaders.canonicalName("WWW-Authenticate"));
                                if (authenticateHeader.isEmpty()) {
                                    throw ParsingException.malformed("Missing WWW-Authenticate header in a 401 response.", null);
                                }

                                // Stops at the first header using mechanism 2, else keeps the last one parsed.
                                for (int i = 0; i < authenticateHeader.size(); i++) {
                                    String authHeader = (String) authenticateHeader.get(i);
                                    // Each parse overwrites client.authInfo, so the value left is
                                    // the one from the header where the loop stopped.
                                    client.authInfo = RtspMessages.parseAuthenticationHeader(authHeader);

                                    if (client.authInfo.mechanism == 2) {
                                        break;
                                    }
                                }

                                // The last request is resent carrying the new auth info, and the
                                // flag set next makes a further 401 fail instead of retrying
                                // again.
                                messageChannel.retryLastRequest();
                                client.authAttempted = true;
                            } else {
                                // Success handling depends on the matched request's method; the
                                // ids listed first need nothing beyond removing the pending entry,
                                // and an unknown id throws IllegalStateException, which the catch
                                // blocks do not intercept.
                                switch (methodId) {
                                    case 1:
                                    case 3:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    case 12:
                                        break;
                                    case 2:
                                        // Parses the body as a session description and passes it,
                                        // with the headers, to the session.
                                        session.onDescribeResponse(new RtspSession(headers, SessionDescriptionParser.parse(messageBody), false, 2));
                                        break;
                                    case 4: {
                                        // Reads the methods the server lists as supported; when a
                                        // keep-alive monitor already exists nothing further is
                                        // sent.
                                        String publicHeader = headers.get("Public");
                                        FrozenList supportedMethods = FrozenList.copyOf(RtspMessages.parseMethodList(publicHeader));

                                        if (client.keepAliveMonitor != null) {
                                            break;
                                        }

                                        // An empty list counts as no restriction, so method 2 is
                                        // sent unless the server lists methods and 2 is not among
                                        // them.
                                        if (!supportedMethods.isEmpty() && !supportedMethods.contains(2)) {
                                            messageCallback.onSessionFailure("DESCRIBE not supported.", null);
                                            break;
                                        }

                                        Uri uri = client.uri;
                                        String sessionId = client.sessionId;
                                        messageChannel.getClass();

                                        messageChannel.sendRequest(messageChannel.buildRequest(2, sessionId, ArrayFrozenMap.create(1, new Object[]{"Accept", "application/sdp"}, null), uri));
                                        break;
                                    }
                                    case 5:
                                        session.onPauseResponse();
                                        break;
                                    case 6: {
                                        String rangeHeader = headers.get("Range");
                                        // A missing Range header falls back to
                                        // SessionTiming.DEFAULT for the start time.
                                        SessionTiming timing = rangeHeader == null ? SessionTiming.DEFAULT : SessionTiming.parse(rangeHeader);

                                        ArrayFrozenList mediaExpectedTimeStrings;
                                        // A header that fails to parse is treated like a missing
                                        // one, giving an empty list instead of failing the whole
                                        // response.
                                        try {
                                            String rtpInfoHeader = headers.get("");
                                            if (rtpInfoHeader == null) {
                                                mediaExpectedTimeStrings = ArrayFrozenList.EMPTY;
                                            } else {
                                                mediaExpectedTimeStrings = TrackTimingParser.parse(client.uri, rtpInfoHeader);
                                            }
                                        } catch (ParsingException e) {
                                            mediaExpectedTimeStrings = ArrayFrozenList.EMPTY;
                                        }

                                        FrozenList expectedMediaTimes = FrozenList.copyOf(mediaExpectedTimeStrings);
                                        int currentState = client.state;
                                        // Only states 1 and 2 accept this response; either way the
                                        // client ends in state 2.
                                        Checks.checkState(currentState == 1 || currentState == 2);

                                        client.state = 2;
                                        // The keep-alive monitor is created once, with half the
                                        // session timeout, and first posted after that same delay,
                                        // so a 60000 ms timeout gives 30000 ms; the started flag
                                        // prevents a second post.
                                        if (client.keepAliveMonitor == null) {
                                            long interval = client.sessionTimeoutMs;
                                            KeepAliveMonitor task = new KeepAliveMonitor(client, interval / 2);
                                            client.keepAliveMonitor = task;

                                            if (!task.started) {
                                                task.started = true;
                                                task.handler.postDelayed(task, interval / 2);
                                            }
                                        }

                                        client.pendingSeekPositionUs = -9223372036854775807L;

                                        long playbackTimeMs = PlayerUtil.usToMs(timing.startTimeUs);

                                        // The listener receives the range start converted by
                                        // PlayerUtil.usToMs together with the expected media times
                                        // from the header.
                                        client.playbackListener.onPlaybackStarted(playbackTimeMs, expectedMediaTimes);
                                        break;
                                    }
                                    case 10: {
                                        String sessionHeader = headers.get("Session");
                                        String transportHeader = headers.get("Transport");
                                        // Both headers are required; a missing one ends with the
                                        // malformed error before the client state is touched.
                                        if (sessionHeader == null || transportHeader == null) {
                                            throw ParsingException.malformed("Missing mandatory session or transport header", null);
                                        }

                                        // The session header supplies the id sent with later
                                        // requests and the timeout the keep-alive monitor halves;
                                        // the client moves to state 1 before setupNextTrack is
                                        // called.
                                        SessionHeader sessionKeyVal = RtspMessages.parseSessionHeader(sessionHeader);
                                        Checks.checkState(client.state != -1);

                                        client.state = 1;
                                        client.sessionId = (String) sessionKeyVal.sessionId;
                                        client.sessionTimeoutMs = sessionKeyVal.timeoutMs;
                                        client.setupNextTrack();
                                        break;
                                    }
                                    default:
                                        throw new IllegalStateException();
                                }
                            }
                        } catch (ParsingException malformedResponse) {
                            // ParsingException and IllegalArgumentException thrown inside the try,
                            // including NumberFormatException, are reported as a PlaybackFailure
                            // instead of leaving run.
                            client.dispatchError(new PlaybackFailure(malformedResponse, 0));
                            break;
                        } catch (IllegalArgumentException malformedResponse) {
                            client.dispatchError(new PlaybackFailure(malformedResponse, 0));
                            break;
                        }
                    }

                    // Ends case 2 both after a handled response and when no pending request
                    // matched.
                    break;
                }

                // Request sent by the server
                Matcher methodLineMatcher = RtspMessages.REQUEST_LINE_PATTERN.matcher((CharSequence) response.get(0));
                // Any other start line must match the request-line pattern: group 1 is the method
                // name, which must parse, and group 2 the request URI.
                Checks.checkArgument(methodLineMatcher.matches());

                String methodNameStr = methodLineMatcher.group(1);
                methodNameStr.getClass();
                RtspMessages.parseMethod(methodNameStr);

                String uriPart = methodLineMatcher.group(2);
                uriPart.getClass();
                Uri requestUriWithEscaping = Uri.parse(uriPart);

                // Headers and body are split as on the response path, with the still-empty
                // messageBody locating the blank line.
                int bodyStartIndex = response.indexOf(messageBody);
                Checks.checkArgument(bodyStartIndex > 0);

                // Headers
                List headerLines = response.subList(1, bodyStartIndex);
                HeadersBuilder multimapBuilder = new HeadersBuilder(1);
                multimapBuilder.addAllLines(headerLines);
                MessageHeaders parsedHeaders = new MessageHeaders(multimapBuilder);

                // Message body
                String text = RtspMessages.LINE_SEPARATOR;
                LineJoiner bodyJoiner = new LineJoiner(text);
                List bodyLines = response.subList(bodyStartIndex + 1, response.size());
                messageBody = headerSeparator.join(bodyLines);

                String cSeqHeaderValue = parsedHeaders.get("CSeq");
                cSeqHeaderValue.getClass();
                // The server's CSeq is echoed in the reply and also moves the channel's number
                // forward further down.
                int cSeq = Integer.parseInt(cSeqHeaderValue);

                // Every server-sent request is answered with status 405; the reply headers are
                // built from the client's session id and the request's CSeq.
                int statusCode = 405;
                RtspClient ins = (RtspClient) messageChannel.attachment;
                HeadersBuilder headersTkBuilder = new HeadersBuilder(ins.sessionId, cSeq);
                // The reply reuses the channel type as a holder: number is the status code,
                // headers the reply headers and attachment the empty body.
                RtspMessageChannel reply = new RtspMessageChannel(statusCode, new MessageHeaders(headersTkBuilder), "");
                MessageHeaders headers2 = (MessageHeaders) reply.headers;
                int code = reply.number;
                // A reply without a CSeq header fails this check before anything is sent.
                Checks.checkArgument(headers2.get("CSeq") != null);

                FrozenListBuilder respBuilder = new FrozenListBuilder(4);
                ArrayFrozenList msg;

                buildResponse:
                {
                    // Maps the status code to its reason phrase; a code outside the table calls
                    // Errors.fail and leaves the labeled block without building lines.
                    switch (code) {
                        case 200:
                            text = "";
                            break;
                        case 301:
                            text = "Move Permanently";
                            break;
                        case 302:
                            text = "Move Temporarily";
                            break;
                        case 400:
                            text = "Bad Request";
                            break;
                        case 401:
                            text = "Unauthorized";
                            break;
                        case 404:
                            text = "Not Found";
                            break;
                        case 405:
                            text = "Method Not Allowed";
                            break;
                        case 461:
                            text = "Unsupported Transport";
                            break;
                        case 454:
                            text = "Session Not Found";
                            break;
                        case 455:
                            text = "Method Not Valid In This State";
                            break;
                        case 456:
                            text = "Header Field Not Valid";
                            break;
                        case 457:
                            text = "Invalid Range";
                            break;
                        case 500:
                            text = "Internal Server Error";
                            break;
                        case 505:
                            text = "RTSP Version Not Supported";
                            break;
                        default:
                            Errors.fail();
                            msg = null;
                            break buildResponse;
                    }

                    // With the fixed 405 this first entry is 405 Method Not Allowed.
                    respBuilder.add("" + code + " " + text);

                    FrozenListMultimap headersBuilder = headers2.values;
                    // One entry is added per header value, walking every name and each of its
                    // values in the multimap's order.
                    Iterator cSeqHeaderIterator = headersBuilder.map.keySet().frozenIterator();
                    while (cSeqHeaderIterator.hasNext()) {
                        text = (String) cSeqHeaderIterator.next();
                        FrozenList headers_ = headersBuilder.get(text);
                        for (int i = 0; i < headers_.size(); i++) {
                            Object[] formatArgs = new Object[2];
                            formatArgs[0] = text;
                            formatArgs[1] = headers_.get(i);
                            respBuilder.add(String.format(Locale.US, "", formatArgs));
                        }
                    }

                    // An empty entry separates headers from the body, the same layout incoming
                    // messages are split by; the body entry comes last.
                    String msgWithCRLF = "";
                    respBuilder.add(msgWithCRLF);

                    respBuilder.add((String) reply.attachment);

                    msg = respBuilder.build();
                }

                // Sends the built line list through the client's sender.
                ins.sender.send(msg);

                code = messageChannel.number;
                // The channel's number becomes at least one past the server's CSeq: number 5 and
                // CSeq 7 give 8, while number 9 and CSeq 7 keep 9.
                int maxVal = Math.max(code, cSeq + 1);
                messageChannel.number = maxVal;

                break;
            }
            case 3: {
                // The getClass null check sits outside the try, so a null sender still throws,
                // while exceptions from the write itself do not escape.
                MessageSender sender = (MessageSender) target;
                byte[] bytes = (byte[]) payload;
                sender.getClass();
                try {
                    sender.output.write(bytes);
                } catch (Exception e) {
                    // Write failures are ignored.
                }
                break;
            }
            case 4: {
                // The sink is read from the AtomicReference when this runs, not when the runnable
                // was built, so a sink replaced in between receives the event.
                ErrorInfo error = (ErrorInfo) target;
                ((EventSink) ((AtomicReference) payload).get()).accept(new ErrorInfoEvent(error));
                break;
            }
            case 5: {

                PlaybackEventListener authListener = (PlaybackEventListener) target;
                ListenerCallback callback = (ListenerCallback) payload;

                // Installs the callback on the listener, replacing any earlier one.
                authListener.callback = callback;
                break;
            }
            case 6: {

                RtspSession session = (RtspSession) target;
                ServerInfo serverInfo = (ServerInfo) payload;

                // Server info goes to the listener stored on the session; case 7 does the same for
                // errors.
                PlaybackEventListener listener = (PlaybackEventListener) session.listener;

                listener.onServerInfo(serverInfo);

                break;
            }
            case 7: {
                RtspSession session = (RtspSession) target;
                ErrorInfo error = (ErrorInfo) payload;

                PlaybackEventListener listener = (PlaybackEventListener) session.listener;

                listener.onError(error);

                break;
            }
            case 8: {
                // Cases 8 and 9 hand a listener or an error to the dispatcher on the running
                // thread.
                EventDispatcher dispatcher = (EventDispatcher) target;
                ClientListener listener = (ClientListener) payload;

                dispatcher.dispatchTo(listener);
                break;
            }
            case 9: {
                EventDispatcher dispatcher = (EventDispatcher) target;
                ClientError error = (ClientError) payload;

                dispatcher.dispatchError(error);
                break;
            }
            case 10: {
                KeyedRegistry observer = (KeyedRegistry) target;
                RegistryKey key = (RegistryKey) payload;

                // Removes the key from the registry's entries at the time this runs.
                observer.entries.remove(key);
                break;
            }
            case 11: {
                // Cases 11 to 13 forward an error, a postview bitmap or saved-image results to the
                // wrapper's callback on the running thread.
                CaptureCallbackWrapper camera = (CaptureCallbackWrapper) target;
                CaptureError exception = (CaptureError) payload;

                camera.callback.onError(exception);
                break;
            }
            case 12: {
                CaptureCallbackWrapper camera = (CaptureCallbackWrapper) target;
                Bitmap postview = (Bitmap) payload;

                camera.callback.onPostviewBitmapAvailable(postview);
                break;
            }
            case 13: {
                CaptureCallbackWrapper wrapper = (CaptureCallbackWrapper) target;
                SavedImageResults outputFileResults = (SavedImageResults) payload;

                ImageSavedCallback callback = wrapper.callback;
                // A null result throws NullPointerException before the callback is called.
                Objects.requireNonNull(outputFileResults);
                callback.onImageSaved(outputFileResults);
                break;
            }
            case 14: {
                TaskHandle target_ = (TaskHandle) target;
                TaskHandle payload_ = (TaskHandle) payload;

                CoroutineJob requestTaskTarget = (CoroutineJob) target_.task;
                CoroutineJob requestTaskPayload = (CoroutineJob) payload_.task;
                // Cancels the target handle's job first, then the payload handle's, each with a
                // null cause.
                JobCancellation.cancel(requestTaskTarget, null);
                JobCancellation.cancel(requestTaskPayload, null);
                break;
            }
            case 15: {
                LatchedTask r = (LatchedTask) target;
                CountDownLatch countDownLatch = (CountDownLatch) payload;

                // The latch counts down in finally, so a thread waiting on it is released even
                // when the task throws; the exception still propagates.
                try {
                    r.run();
                } finally {
                    countDownLatch.countDown();
                }
                break;
            }
            case 16: {
                TimeLimiter limiter = (TimeLimiter) target;
                StartStopToken token = (StartStopToken) payload;

                TimeLimiter.a(limiter, token);
                break;
            }
            case 17: {
                Runnable trackingRunnable = (Runnable) target;
                CompletionTracker closeable = (CompletionTracker) payload;

                // onComplete runs in finally, so the tracker is notified whether the runnable
                // returns or throws.
                try {
                    trackingRunnable.run();
                } finally {
                    closeable.onComplete();
                }
                break;
            }
            case 18: {
                GuardedExecutor listener = (GuardedExecutor) target;
                Runnable runnable = (Runnable) payload;

                ThreadLocal threadLocal = listener.runningOnThread;
                // Marks the current thread as running inside this executor for the task's
                // duration; remove() in finally clears the mark even on exceptions, so later work
                // on the same thread does not see it.
                threadLocal.set(Boolean.TRUE);
                try {
                    runnable.run();
                } finally {
                    threadLocal.remove();
                }
                break;
            }
            case 19: {
                SessionStateMachine session = (SessionStateMachine) target;
                SessionState expectedState = (SessionState) payload;

                // Identity comparison: confirmation happens only if the machine is still in the
                // exact state given as payload; otherwise the run does nothing.
                if (expectedState == session.currentState)
                    session.onStateConfirmed();
                break;
            }
            case 20: {
                CaptureTask task = (CaptureTask) target;
                SessionRegistryBase manager = (CaptureSessionState) payload;

                ArrayList hosts = (ArrayList) manager.openSessions.sessions;
                // Drops the task from the open sessions and the pending requests;
                // ArrayList.remove(Object) removes only the first equal element.
                hosts.remove(task);
                manager.pendingRequests.remove(task);
                break;
            }
            case 21: {
                EventRelay relay = (EventRelay) target;
                AudioEventInfo error = (AudioEventInfo) payload;

                ComponentListener componentListener = relay.listener;
                PlayerImpl player = componentListener.player;
                // Forwards the audio event through the player's event forwarder.
                player.eventForwarder.forward(error);
                break;
            }
            case 22: {
                EventRelay relay = (EventRelay) target;
                VideoFormatInfo format = (VideoFormatInfo) payload;

                ComponentListener componentListener = relay.listener;
                PlayerImpl player = componentListener.player;
                // The format is stored on the player before event 25 carrying it is queued on the
                // listener set.
                player.videoFormatInfo = format;
                VideoInfoEvent event = new VideoInfoEvent(format);
                player.listenerSet.queueEvent(25, event);
                break;
            }
            case 23: {
                EventRelay relay = (EventRelay) target;
                DecoderUsage vidUsage = (DecoderUsage) payload;

                ComponentListener componentListener = relay.listener;
                PlayerImpl player = componentListener.player;
                // Records the decoder usage, then sends analytics event 1017 at the current event
                // time.
                player.decoderUsage = vidUsage;
                AnalyticsDispatcher analytics = player.analytics;
                EventAction callback = new EventAction(13);
                analytics.sendEvent(analytics.currentEventTime(), 1017, callback);
                break;
            }
            case 24: {
                EventRelay relay = (EventRelay) target;
                DecoderStats decoderCounters = (DecoderStats) payload;

                // Acquires and releases the counters' lock.
                synchronized (decoderCounters) {
                }
                ComponentListener componentListener = relay.listener;

                PlayerImpl player = componentListener.player;
                AnalyticsDispatcher analytics = player.analytics;
                // Event 1020 is timestamped for the reading period; clearing decoderUsage
                // afterwards ends the value that case 23 stored.
                EventTime eventTime = analytics.eventTimeFor((MediaPeriodKey) analytics.periodTracker.readingPeriod);
                DecoderEvent event = new DecoderEvent(eventTime, decoderCounters, 9);
                analytics.sendEvent(eventTime, 1020, event);
                player.decoderUsage = null;
                break;
            }
            default: {
                RtspSession session;
                PowerManager.WakeLock wakeLock;
                AtomicBoolean releasePending;
                // Kind 25 only starts a thread; every other kind reaching this branch, such as the
                // 26 that thread runs, releases the wake lock.
                if (this.kind != 25) {
                    session = (RtspSession) target;
                    releasePending = (AtomicBoolean) payload;
                    synchronized (session) {
                        // The flag is checked and the lock released while holding the session's
                        // monitor, so code synchronizing on the same session sees both as one
                        // step; a null wake lock is skipped.
                        if (releasePending.get() && (wakeLock = (PowerManager.WakeLock) session.payload) != null) {
                            wakeLock.release();
                        }
                    }
                } else {
                    WakeLockController controller = (WakeLockController) target;
                    releasePending = (AtomicBoolean) payload;
                    RtspSession wakeLockHolder = (RtspSession) controller.wakeLockHolder;

                    if (releasePending.get()) {
                        // The release happens on a new named thread, where the flag is checked
                        // again under the session lock.
                        new Thread(new DispatchRunnable(26, wakeLockHolder, releasePending), "ExoPlayer:WakeLockManager").start();
                    }
                }
            }
        }
    }
}
