/*
 * Holds one package entry of the promote-list answer. file, updatetime, province and city come
 * from the server JSON. fileName, relativePath and folderPath never come from the server and have
 * setters, so local code fills them in once it knows where the package is stored.
 */
package com.jalnoren.plugin.babybusad.bean;

/**
 * One JSON package of the promote list: where to download it, when it last changed and the
 * region the server places the device in. The paths and file name are filled in locally.
 */
public class JsonInfoBean {

    private String file;// 包地址（相对于接口域名）
    private String updatetime;// 包更新时间
    private String province;// 当前省
    private String city;// 当前市
    private String fileName;
    private String relativePath;
    private String folderPath;

    public String getFile() {
        return file;
    }

    /**
     * file is the only server field with a setter, so the relative address can be replaced after
     * parsing.
     */
    public void setFile(String file) {
        this.file = file;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }
}
