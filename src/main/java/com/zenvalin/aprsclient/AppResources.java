/*
 * Groups integer resource IDs by resource type in nested holder classes, so code can name a
 * resource by field instead of a raw number. The outer class and every holder have private
 * constructors, so none is ever instantiated and all access goes through the static fields. The
 * fields are static but not final, so they are read at run time and can be reassigned.
 */
package com.zenvalin.aprsclient;

/** @noinspection unused*/
public final class AppResources {
    /**
     * Private so the class serves only as a namespace for the nested holders.
     */
    private AppResources() {
    }

    public static final class drawable {
        private drawable() {
        }

        /**
         * These fields are not final, so they are not compile-time constants. Callers read the
         * current value at run time instead of having the number inlined when they are compiled.
         */
        public static int ic_launcher = 2131230885;
        public static int ic_launcher_foreground = 2131230886;
    } // drawable

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    } // mipmap


    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int widget_description = 2131755194;
    } // string

    public static final class style {
        private style() {
        }

        public static int Theme_AprsClient = 2131821094;
    } // style


    /**
     * View IDs looked up inside the layout named in the layout holder below. They must match the
     * IDs that layout declares.
     */
    public static final class id {
        private id() {
        }

        public static int widget_beacon = 2131296712;
        public static int widget_callsign = 2131296713;
        public static int widget_count = 2131296714;
        public static int widget_last_heard = 2131296715;
        public static int widget_msgs = 2131296716;
        public static int widget_position = 2131296717;
        public static int widget_root = 2131296718;
        public static int widget_status = 2131296719;
    } // id

    public static final class layout {
        private layout() {
        }

        public static int widget_aprs = 2131492980;
    } // layout

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099758;
    } // color

    public static final class integer {
        private integer() {
        }

        public static int carAppMinApiLevel = 2131361797;
    } // integer

    /**
     * XML resource IDs. Their order in the source has no effect, because each is read by field
     * name.
     */
    public static final class xml {
        private xml() {
        }

        public static int automotive_app_desc = 2131951617;

        public static int aprs_widget_info = 2131951616;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;
    }
}
