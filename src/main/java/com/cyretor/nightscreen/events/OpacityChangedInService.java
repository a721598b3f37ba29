/*
 * Bus event that TriggerService posts after saving a new opacity, so that listeners receive the
 * percentage it settled on.
 */
package com.cyretor.nightscreen.events;

public class OpacityChangedInService {
        private int opacityLevel;
        public OpacityChangedInService(int opacityLevel){
            this.opacityLevel = opacityLevel;
        }

        public int getOpacityLevel() {
            return opacityLevel;
        }

        @Override
        public String toString() {
            return "OpacityChanged{" +
                    "opacityLevel=" + opacityLevel +
                    '}';
        }
    }
