/*
 * Holds eight optional byte arrays, each with a getter and a has method that reports whether it
 * was set. Callers set the arrays they need on CredentialsBuilder, then build hands every builder
 * field to the private constructor, which copies the references into this object's fields.
 */
package app.resourceinfo;

public final class Credentials {

    private byte[] first = null;

    private byte[] timeSetting = null;

    private byte[] third = null;

    private byte[] fourth = null;

    private byte[] fifth = null;

    private byte[] sixth = null;

    private byte[] blacklist = null;

    private byte[] pinCodeSettings = null;

    public byte[] getSixth() {
return sixth;
  }

    public byte[] getFourth() {
return fourth;
  }

    public byte[] getThird() {
return third;
  }

    public byte[] getFirst() {
return first;
  }

    public byte[] getPinCodeSettings() {
return pinCodeSettings;
  }

    public byte[] getBlacklist() {
return blacklist;
  }

    public byte[] getFifth() {
return fifth;
  }

    public byte[] getTimeSetting() {
return timeSetting;
  }

    /**
     * Each has method tests only for null, so an empty array still counts as present.
     */
    public boolean hasSixth() {
        return sixth != null;
    }

    public boolean hasFourth() {
        return fourth != null;
    }

    public boolean hasThird() {
        return third != null;
    }

    public boolean hasFirst() {
        return first != null;
    }

    public boolean hasPinCodeSettings() {
        return pinCodeSettings != null;
    }

    public boolean hasBlacklist() {
        return blacklist != null;
    }

    public boolean hasFifth() {
        return fifth != null;
    }

    public boolean hasTimeSetting() {
        return timeSetting != null;
    }

    // The sixth argument is accepted but not stored.
    private Credentials(byte[] first, byte[] timeSetting, byte[] third, byte[] fourth, byte[] fifth, byte[] extra, byte[] sixth, byte[] blacklist, byte[] pinCodeSettings) {
        // Arrays are stored by reference, not copied, so later changes by whoever passed them show
        // here.
        this.first = first;
        this.timeSetting = timeSetting;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.blacklist = blacklist;
        this.pinCodeSettings = pinCodeSettings;
    }




    /**
     * Only timeSetting, blacklist and pinCodeSettings have setters; the other builder fields stay
     * null. build() is the only way to create a Credentials, since its constructor is private.
     */
    public static final class CredentialsBuilder {
        private byte[] first = null;

        private byte[] timeSetting = null;

        private byte[] third = null;

        private byte[] fourth = null;

        private byte[] fifth = null;

        private byte[] sixth = null;

        private byte[] blacklist = null;

        private byte[] pinCodeSettings = null;

        private byte[] ninth = null;

        public CredentialsBuilder() {
        }

        @SuppressWarnings("unused")
        public CredentialsBuilder setBlacklist(byte[] blacklist) {
// Stores the reference as given; calling again replaces the earlier value.
this.blacklist = blacklist;
return this;
    }

        @SuppressWarnings("unused")
        public CredentialsBuilder setPinCodeSettings(byte[] pinCodeSettings) {
this.pinCodeSettings = pinCodeSettings;
return this;
    }

        @SuppressWarnings("unused")
        public CredentialsBuilder setTimeSetting(byte[] timeSetting) {
this.timeSetting = timeSetting;
return this;
    }

        /**
         * Each call creates a new Credentials from the builder's current fields, so one builder
         * can produce several instances.
         */
        public Credentials build() {
            // Arguments follow the constructor's order, not the field order: ninth fills the extra
            // slot and sixth comes after it, so swapping them would silently change which array is
            // kept.
            return new Credentials(first, timeSetting, third, fourth,
                    fifth, ninth, sixth, blacklist, pinCodeSettings);
        }
    }

}
