package pl.fensario.app;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Fensario = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int siec = 0x7f030000;
        public static int skroty = 0x7f030001;
    }
}
