package tech.ixnolio.mcore.handle;

import java.util.List;

public class McPack implements IPack<Mod,Mod> {

    List<String> path;

    public McPack() {
    }
    
    public McPack(List<String> path) {
        this.path = path;
    }

    @Override
    public void start() {
        //无实现
    }

    @Override
    public String proc(Mod parent, Mod funcMod) {
        // For example, a FUNC child "save" under parent "user" gives "/func/user/save".
        String _path = "/" + funcMod.getInstType().name().toLowerCase() + "/" + parent.getId() + "/" + funcMod.getId();
        // Paths are collected only when a list was passed to the constructor. The no-argument form
        // only returns them.
        if( path != null ) {
            path.add( _path );
        }
        return _path;
    }

    @Override
    public void end() {
        //无实现
    }

    /**
     * Expects a path already split on "/". "/data/a/b" gives ["","data","a","b"], so the length is
     * 4 and uris[1] is the lowercase type.
     */
    public static boolean contain(String[] uris) {
        if( uris.length == 4 ) {
            switch ( uris[1] ) {
            case "data":
            case "page":
            case "func":
            case "cgi":
            case "exp":
                return true;
            }
        }
        return false;
    }
}
