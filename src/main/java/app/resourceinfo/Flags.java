package app.resourceinfo;

public final class Flags {

    private boolean first = false;

    private boolean second = false;

    private boolean third = false;

    public boolean isThird() {
return third;
  }

    public boolean isSecond() {
return second;
  }

    public boolean isFirst() {
return first;
  }

    private Flags(boolean first, boolean second, boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }




    /**
     * enableAll is the only switch and sets all three flags together. build() without it yields a
     * Flags with every flag false.
     */
    public static final class FlagsBuilder {
        private boolean first = false;

        private boolean second = false;

        private boolean third = false;

        public FlagsBuilder() {
        }

        public Flags build() {
            return new Flags(first, second, third);
        }

        public FlagsBuilder enableAll() {
            first = true;
            second = true;
            third = true;
            return this;
        }
    }

}
