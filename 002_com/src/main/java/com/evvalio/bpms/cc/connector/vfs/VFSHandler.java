/*
 * Singleton handler that turns VFS connector properties into a Commons VFS FileObject. fromInner
 * returns that object and test checks that it exists. Both go through resolveFile, which attaches
 * the user name and password only when idcheck is "1".
 */
package com.evvalio.bpms.cc.connector.vfs;

import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;

import java.io.File;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.auth.StaticUserAuthenticator;
import org.apache.commons.vfs.impl.DefaultFileSystemConfigBuilder;

public class VFSHandler extends HandlerAbst {
    private static VFSHandler handler = new VFSHandler();

    private VFSHandler() {
    }

    public static VFSHandler getInstance() {
        return handler;
    }

    @Override
    protected Object fromInner(CCModel model) throws Exception {
        return resolveFile(model);
    }

    private FileObject resolveFile(CCModel model) throws FileSystemException {
        String check = model.optString("idcheck");
        String url = model.optString(VFSProfile.PROFILE_VFSURL);

        FileObject fo = null;
        // Any idcheck value other than "1" resolves without credentials.
        if (check.equals("1")) {
            String user = model.optString("user");
            String ps = model.optString("password");
            // The domain is null; only the user name and password reach the authenticator.
            StaticUserAuthenticator auth = new StaticUserAuthenticator(null, user, ps);
            FileSystemOptions opts = new FileSystemOptions();
            DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);
            fo = VFS.getManager().resolveFile(url, opts);
        } else {
            // A relative url is resolved against the process working directory; an absolute URI
            // ignores this base.
            fo = VFS.getManager().resolveFile(new File("."), url);
        }
        return fo;
    }

    @Override
    public boolean test(String id, String properties) throws Exception {
        CCModel model = new CCModel();
        model.setProperties(properties);
        boolean canc = false;
        FileObject fo = resolveFile(model);
        canc = (fo != null) && (fo.exists());
        // The FileObject is closed after the check because test only needs the yes or no answer.
        fo.close();
        return canc;
    }
}
