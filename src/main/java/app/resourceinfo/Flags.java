/*
 * Records three request flags (for resource info, resource time and all logs), fixed at
 * construction since Flags has no setters. FlagsBuilder starts with all three false, and enableAll
 * is its only way to change them, so build yields either all false or all true.
 */
package app.resourceinfo;

public final class Flags {

    private boolean resourceInfoRequested = false;

    private boolean resourceTimeRequested = false;

    private boolean allLogRequested = false;

    public boolean isAllLogRequested() {
return allLogRequested;
  }

    public boolean isResourceTimeRequested() {
return resourceTimeRequested;
  }

    public boolean isResourceInfoRequested() {
return resourceInfoRequested;
  }

    private Flags(boolean resourceInfoRequested, boolean resourceTimeRequested, boolean allLogRequested) {
        this.resourceInfoRequested = resourceInfoRequested;
        this.resourceTimeRequested = resourceTimeRequested;
        this.allLogRequested = allLogRequested;
    }




    public static final class FlagsBuilder {
        private boolean resourceInfoRequested = false;

        private boolean resourceTimeRequested = false;

        private boolean allLogRequested = false;

        public FlagsBuilder() {
        }

        /**
         * Copies the builder's current flags, so the builder can keep being used after build.
         */
        public Flags build() {
            return new Flags(resourceInfoRequested, resourceTimeRequested, allLogRequested);
        }

        public FlagsBuilder enableAll() {
            resourceInfoRequested = true;
            resourceTimeRequested = true;
            allLogRequested = true;
            return this;
        }
    }

}
