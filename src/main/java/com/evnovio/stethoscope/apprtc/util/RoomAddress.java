/*
 * Holds a room URL, a room id and lists of STUN and TURN servers, assembled only through the
 * nested Builder. The setters reject null or empty strings and null TURN entries, each throwing at
 * once. build() performs no checks of its own, so a URL or id that was never set stays null.
 */
package com.evnovio.stethoscope.apprtc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RoomAddress {
    public final String wsUrl;
    public final String roomId;
    public final List<TurnData> turns;
    public final List<String> stuns;

    /**
     * Private, so the Builder is the only way to create one; note that its parameter order puts
     * stuns before turns.
     */
    private RoomAddress(String wsUrl, String roomId, List<String> stuns, List<TurnData> turns) {
        this.wsUrl = wsUrl;
        this.roomId = roomId;
        this.turns = turns;
        this.stuns = stuns;
    }


    public static class Builder {

        private String wsUrl;
        private String roomId;
        private List<TurnData> turns = new ArrayList<>();
        private List<String> stuns = new ArrayList<>();


        public Builder setRoomUrl(String url) {
            checkString(url, "Url");
            this.wsUrl = url;
            return this;
        }

        public Builder setRoomId(String roomId) {
            checkString(roomId, "RoomId");
            this.roomId = roomId;
            return this;
        }

        public Builder addTurn(TurnData turnData) {
            Objects.requireNonNull(turnData);
            turns.add(turnData);
            return this;
        }

        public Builder addStun(String stun) {
            checkString(stun, "Stun url");
            stuns.add(stun);
            return this;
        }

        public RoomAddress build() {
            // The builder's own lists are handed over, not copied, so adding servers after build()
            // also changes the built object's lists.
            return new RoomAddress(wsUrl, roomId, stuns, turns);
        }


        /**
         * The field name only labels the exception text, e.g. "Url cannot be null or empty".
         */
        private void checkString(String str, String fieldName) {
            if (str == null || str.isEmpty()) {
                throw new IllegalArgumentException(fieldName + " cannot be null or empty");
            }
        }
    }
}
