/*
 * Describes one validated game install, a package from knownPackages plus an Android user id. The
 * package's position in knownPackages decides everything else: its region label, whether
 * isDeltaForceGame holds, which data root the mod folder sits under, and the key used for saved
 * grants.
 */
package core;

/**
 * One installed copy of a supported game: a known package in one Android user.
 */
public final class GameResource {
    // 0..2 are the CN, TW and GL games; 3 keeps its data in the app-private folder.
    public static final String[] knownPackages = {"com.tencent.tmgp.dfm", "com.garena.game.dfm",
            "com.proxima.dfm", "com.lenovo.doudizhu"};
    public static final String[] regionNames = {"国服", "台服", "国际服"};
    public static final String[] regionIcons = {"region_cn", "region_tw", "region_gl"};
    // The folder below the data root that holds the mod files.
    public static final String modDir = "UE4Game/DeltaForce/DeltaForce/Saved/Paks";

    public final String packageName;
    public final int userId;

    public GameResource(String packageName, int userId) {
        // indexOf gives -1 for an unknown package, and the user id goes straight into the paths
        // below, so both are checked once here and every later method can rely on them.
        if (indexOf(packageName) < 0 || userId < 0) throw new IllegalArgumentException("游戏实例无效");
        this.packageName = packageName;
        this.userId = userId;
    }

    private static int indexOf(String packageName) {
        for (int i = 0; i < knownPackages.length; i++) if (knownPackages[i].equals(packageName)) return i;
        return -1;
    }

    /**
     * The region name for the three games, "斗地主" for the private one, else the package itself.
     */
    public static String regionNameOf(String packageName) {
        int index = indexOf(packageName);
        // Index 1 gives regionNames[1]; index 3 is past the end of regionNames, hence the fixed
        // label; -1 returns the input unchanged.
        return index < 0 ? packageName : index < 3 ? regionNames[index] : "斗地主";
    }

    /**
     * True for indexes 0 to 2; since the constructor rules out -1, only index 3 gives false.
     */
    public boolean isDeltaForceGame() { return indexOf(packageName) < 3; }

    public boolean isLenovoPackage() { return packageName.equals(knownPackages[3]); }

    public String getDataRoot() {
        // For user 10 and index 0 the root is /storage/emulated/10/Android/data/ followed by the
        // package and /files; index 3 uses the per-user internal data folder instead.
        return isLenovoPackage() ? "/data/user/" + userId + "/" + packageName + "/files"
                : "/storage/emulated/" + userId + "/Android/data/" + packageName + "/files";
    }

    public String getModPath() { return getDataRoot() + "/" + modDir; }

    // Key of this instance in the saved directory grants and aliases.
    public String getInstanceKey() { return packageName + ":" + userId; }
}
