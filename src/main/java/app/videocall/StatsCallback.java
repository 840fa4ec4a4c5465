/*
 * Turns each WebRTC stats report into call events for one connection. It finds the inbound audio
 * and video stats and follows their track ids to the track entries. From those it derives speaking
 * state, remote frame size, a frozen-video flag and a quality grade. The running state lives on
 * the VideoCallConnection, so consecutive reports build on each other, and events are dispatched
 * only when a derived value changes.
 */
package app.videocall;

import common.MediaQualityReport;

import java.util.Map;

import org.webrtc.MediaStream;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class StatsCallback implements RTCStatsCollectorCallback {
    public final VideoCallConnection connection;

    public StatsCallback(VideoCallConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport rtcStatsReport) {
        VideoCallConnection videoCallConnection = this.connection;
        Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
        String videoStatId = "";
        String audioStatId = videoStatId;
        // If several keys contain the same marker, the one iterated last wins; if none does, the
        // id stays unset and its block below is skipped.
        for (String statId : statsMap.keySet()) {
            if (statId.contains("RTCInboundRTPVideoStream")) {
                videoStatId = statId;
            }
            if (statId.contains("RTCInboundRTPAudioStream")) {
                audioStatId = statId;
            }
        }
        int callId = videoCallConnection.callId;
        boolean canUpdateSize = false;
        CallController controller = videoCallConnection.eventSink;
        if (!audioStatId.equals("")) {
            Double audioLevel = null;
            try {
                // A missing stat entry or member throws NullPointerException, which leaves the
                // level null and skips speaking detection for this report.
                String audioLevelText = statsMap.get(statsMap.get(audioStatId).getMembers().get("trackId").toString()).getMembers().get("audioLevel").toString();
                audioLevel = Double.parseDouble(audioLevelText);
            } catch (NullPointerException ignored) {
            }
            if (audioLevel != null) {
                boolean speakingNow = audioLevel.doubleValue() > 0.05d;
                boolean wasSpeaking = videoCallConnection.speaking;
                // Levels above 0.05 count as speaking. A change dispatches type 36 and clears the
                // reported flag, so the next report that is still speaking dispatches type 36 once
                // more. Example: levels 0.2, 0.2, 0.2 after silence give events on the first two
                // reports and none on the third, while a stop is sent once.
                if (wasSpeaking != speakingNow) {
                    videoCallConnection.speaking = speakingNow;
                    videoCallConnection.speakingReported = false;
                    CallEvent callEvent = new CallEvent();
                    callEvent.type = 36;
                    callEvent.callId = callId;
                    callEvent.speaking = speakingNow;
                    controller.dispatch(callEvent);
                } else if (wasSpeaking && !videoCallConnection.speakingReported) {
                    videoCallConnection.speakingReported = true;
                    CallEvent callEvent = new CallEvent();
                    callEvent.type = 36;
                    callEvent.callId = callId;
                    callEvent.speaking = true;
                    controller.dispatch(callEvent);
                }
            }
        }
        if (!videoStatId.equals("")) {
            Integer frameWidth = null;
            Integer frameHeight = null;
            Long framesDecoded = null;
            try {
                Map<String, Object> members = statsMap.get(statsMap.get(videoStatId).getMembers().get("trackId").toString()).getMembers();
                frameWidth = Integer.parseInt(members.get("frameWidth").toString());
                frameHeight = Integer.parseInt(members.get("frameHeight").toString());
                framesDecoded = Long.parseLong(members.get("framesDecoded").toString());
            } catch (NullPointerException ignored) {
            }
            if (frameWidth != null && frameHeight != null && framesDecoded != null) {
                // Assumes reports arrive every 0.5 s, so a count of 1015 after 1000 gives 30 fps.
                // The first report counts from 0, and a falling count gives a negative rate.
                double framesPerSecond = ((double) (framesDecoded.longValue() - videoCallConnection.lastFramesDecoded)) / 0.5d;
                videoCallConnection.lastFramesDecoded = framesDecoded.longValue();
                // Grows while no frames are decoded; 4.0 or more marks the video as frozen
                if (framesPerSecond == 0.0d) {
                    // Rises by 0.5 for each report without new frames and stops at 4.0, so eight
                    // such reports in a row mark the video frozen; one decoded frame resets it.
                    double score = videoCallConnection.freezeScore;
                    if (score < 4.0d) {
                        score += 0.5d;
                    }
                    videoCallConnection.freezeScore = score;
                } else {
                    videoCallConnection.freezeScore = 0.0d;
                }
                // At resolution level 1 the size is reported as 0 by 0, and the update is allowed
                // even without decoded frames.
                if (videoCallConnection.resolutionLevel == 1) {
                    frameHeight = 0;
                    frameWidth = 0;
                }
                if (videoCallConnection.resolutionLevel == 1 || framesPerSecond > 0.0d) {
                    canUpdateSize = true;
                }
                VideoSize videoSize = videoCallConnection.remoteSize;
                // A new size is stored and announced only when an update is allowed. Otherwise the
                // stored size stays, and the same change is detected again on a later report.
                if (videoSize.width != frameWidth.intValue() || videoSize.height != frameHeight.intValue()) {
                    if (canUpdateSize) {
                        videoCallConnection.remoteSize.width = frameWidth.intValue();
                        videoCallConnection.remoteSize.height = frameHeight.intValue();
                        CallController sink = videoCallConnection.eventSink;
                        int id = videoCallConnection.callId;
                        MediaStream mediaStream = videoCallConnection.remoteStream;
                        int width = frameWidth.intValue();
                        int height = frameHeight.intValue();
                        sink.onRemoteVideo(id, mediaStream, width, height);
                    }
                }
                MediaQualityReport mediaQualityReport = new MediaQualityReport(1);
                // Starts from the previous grade, which is kept while the local capture width,
                // height or frame rate is still 0.
                mediaQualityReport.level = videoCallConnection.qualityReport.level;
                mediaQualityReport.frozen = videoCallConnection.freezeScore >= 4.0d;
                VideoSize localSize = videoCallConnection.localSize;
                if (!(localSize.width == 0 || localSize.height == 0 || localSize.frameRate == 0)) {
                    // Example: 640x360 received against a 1280x720 capture at 30 fps gives 50
                    // percent. At 30 fps received, the score is 50, graded Average; 60 and above
                    // is Good, and below 30 is Bad.
                    double sizePercent = Math.min(((double) frameWidth.intValue()) / ((double) videoCallConnection.localSize.width), ((double) frameHeight.intValue()) / ((double) videoCallConnection.localSize.height)) * 100.0d;
                    double qualityScore = (framesPerSecond / ((double) videoCallConnection.localSize.frameRate)) * sizePercent;
                    mediaQualityReport.level = QualityLevel.Good;
                    if (qualityScore < 60.0d) {
                        mediaQualityReport.level = QualityLevel.Average;
                    }
                    if (qualityScore < 30.0d) {
                        mediaQualityReport.level = QualityLevel.Bad;
                    }
                }
                MediaQualityReport previousReport = videoCallConnection.qualityReport;
                // Type 33 is dispatched and the stored report replaced only when the grade or the
                // frozen flag differs, so a steady picture produces no events.
                if (previousReport.level != mediaQualityReport.level || previousReport.frozen != mediaQualityReport.frozen) {
                    videoCallConnection.qualityReport = mediaQualityReport;
                    CallEvent callEvent = new CallEvent();
                    callEvent.type = 33;
                    callEvent.callId = callId;
                    callEvent.quality = mediaQualityReport;
                    controller.dispatch(callEvent);
                }
            }
        }
    }
}
