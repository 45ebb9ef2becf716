package app.resourceinfo;

/**
 * Eight optional byte arrays. Each has method reports only whether its array is non-null, so an
 * empty array still counts as present. Getters return the stored arrays themselves.
 */
public final class Credentials {

    private byte[] first = null;

    private byte[] second = null;

    private byte[] third = null;

    private byte[] fourth = null;

    private byte[] fifth = null;

    private byte[] sixth = null;

    private byte[] seventh = null;

    private byte[] eighth = null;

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

    public byte[] getEighth() {
return eighth;
  }

    public byte[] getSeventh() {
return seventh;
  }

    public byte[] getFifth() {
return fifth;
  }

    public byte[] getSecond() {
return second;
  }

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

    public boolean hasEighth() {
        return eighth != null;
    }

    public boolean hasSeventh() {
        return seventh != null;
    }

    public boolean hasFifth() {
        return fifth != null;
    }

    public boolean hasSecond() {
        return second != null;
    }

    // The sixth argument is accepted but not stored.
    private Credentials(byte[] first, byte[] second, byte[] third, byte[] fourth, byte[] fifth, byte[] extra, byte[] sixth, byte[] seventh, byte[] eighth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
        this.eighth = eighth;
    }




    /**
     * Only second, seventh and eighth have setters; the other builder fields stay null. build() is
     * the only way to create a Credentials, since its constructor is private.
     */
    public static final class CredentialsBuilder {
        private byte[] first = null;

        private byte[] second = null;

        private byte[] third = null;

        private byte[] fourth = null;

        private byte[] fifth = null;

        private byte[] sixth = null;

        private byte[] seventh = null;

        private byte[] eighth = null;

        private byte[] ninth = null;

        public CredentialsBuilder() {
        }

        @SuppressWarnings("unused")
        public CredentialsBuilder setSeventh(byte[] seventh) {
this.seventh = seventh;
return this;
    }

        @SuppressWarnings("unused")
        public CredentialsBuilder setEighth(byte[] eighth) {
this.eighth = eighth;
return this;
    }

        @SuppressWarnings("unused")
        public CredentialsBuilder setSecond(byte[] second) {
this.second = second;
return this;
    }

        public Credentials build() {
            return new Credentials(first, second, third, fourth,
                    fifth, ninth, sixth, seventh, eighth);
        }
    }

}
