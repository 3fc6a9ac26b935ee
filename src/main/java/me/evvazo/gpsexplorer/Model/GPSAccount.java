/*
 * Holds the login credentials, permission flags and a per-user storage folder for a tracker
 * account. The MD5 hash of the password is computed on first use and cached. setPassword clears
 * the cache so that the next md5Password call hashes the new value. Writing the public password
 * field directly does not clear the cache.
 */
package me.evvazo.gpsexplorer.Model;

import java.io.File;

public class GPSAccount {
    public String user;
    public String password;
    public String email;
    public String shareKey;
    public boolean autoLogin;
    String mStorePath;
    private String cachedMD5Pwd;
    public boolean mCanShare;
    public boolean mCanUseGeofencing;
    public boolean mCanUseManPos;
    public boolean mCanUseDataOverIP;


    public GPSAccount()
    {
        autoLogin = true;
    }

    public GPSAccount(String user,String password,String email)
    {
        this.user=user;
        this.password=password;
        this.email=email;
        autoLogin = true;
    }

    public String md5Password()
    {
        if(cachedMD5Pwd==null)
            cachedMD5Pwd=GPSApiUtils.md5(password);

        return(cachedMD5Pwd);
    }

    public void setPassword(String password)
    {
        this.password=password;
        cachedMD5Pwd=null;
    }

    public void setAutoLogin(boolean autoLogin) {
        if (autoLogin != this.autoLogin) {
            this.autoLogin = autoLogin;
        }
    }

    public void setStorePath(String storePath) {
        mStorePath=storePath;
    }

    /**
     * 获取当前用户的存储目录路径，目录不存在时创建
     */
    public String storePath()
    {
        // Returns null when no user is set. The path is mStorePath, then "/", then the user name.
        // mkdir creates only that last folder, so mStorePath must already exist.
        if(user==null)
            return (null) ;
        String fn = mStorePath +  "/" + user;
        File file = new File(fn);
        if (!file.exists())
        {
            file.mkdir();
        }
        return fn;

    }


    /**
     * Built on storePath, so calling this also creates the user folder if it is missing.
     */
    public String fmsFavFilePath()
    {
        return storePath() + "/fms_favs.plist";
    }



}
