package com.pelnotra.roguelike.resources;

public final class R {

    public static final class xml {

        public static final int gdt_file_path = 2131558400;
    }

    public static final class string {

        public static final int app_name = 2131361792;
    }
}
