package jp.telsabex.MaouCnt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.telsabex.MaouCnt.permission.C2D_MESSAGE";
    }
}
