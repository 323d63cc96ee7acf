package coil.base;

public final class R {

    private R() {
        // Utility class
    }

    public static final class id {
        public static int coil_request_manager = 0x7f08005d;

        private id() {
        }
    }

}
