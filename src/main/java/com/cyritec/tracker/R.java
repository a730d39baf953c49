package com.cyritec.tracker;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main   = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;

        private layout() {
        }
    }

    public static final class id {
        public static int inputId          = 0x7f0800d5;
        public static int btnStart         = 0x7f080062;
        public static int btnStop          = 0x7f080063;
        public static int btnScan          = 0x7f080061;
        public static int btnMap           = 0x7f080060;
        public static int tvStatusGps      = 0x7f0801d3;
        public static int adView           = 0x7f080043;
        public static int tvNamaToko       = 0x7f0801cc;
        public static int tvIdPedagang     = 0x7f0801cb;
        public static int layoutBerita     = 0x7f0800de;
        public static int tvBerita         = 0x7f0801ca;
        public static int swipeRefresh     = 0x7f08019b;

        public static int tvPromoCyritecJudul      = 0x7f0801d2;
        public static int tvPromoCyritecDeskripsi  = 0x7f0801d0;
        public static int tvPromoCyritecDiskon     = 0x7f0801d1;
        public static int btnWaCyritec             = 0x7f080065;
        public static int imgPromoCyritec          = 0x7f0800d2;

        public static int tvPromoLainJudul       = 0x7f0801cf;
        public static int tvPromoLainDeskripsi   = 0x7f0801cd;
        public static int tvPromoLainDiskon      = 0x7f0801ce;
        public static int btnWaLain              = 0x7f080064;
        public static int imgPromoLain           = 0x7f0800d1;

        public static int layoutPromoCyritec       = 0x7f0800e0;
        public static int layoutPromoLain        = 0x7f0800df;

        private id() {
        }
    }

    public static final class color {
        public static int white = 0x7f0502f5;
        public static int black = 0x7f050021;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CyritecTracker        = 0x7f110273;
        public static int Base_Theme_CyritecTracker   = 0x7f110078;

        private style() {
        }
    }

    public static final class drawable {
        public static int splash_logo           = 0x7f0700f7;
        public static int ic_launcher_background = 0x7f0700a3;
        public static int ic_launcher_foreground = 0x7f0700a4;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round      = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f130001;
        public static int backup_rules          = 0x7f130000;

        private xml() {
        }
    }
}
