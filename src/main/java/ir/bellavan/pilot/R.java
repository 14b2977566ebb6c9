package ir.bellavan.pilot;

public final class R {
    private R() {}

    public static final class drawable {
        public static int nova_icon = 0x7f010000;

        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f020000;

        private xml() {}
    }
}
