/*
 * Gson holder for the welfare config answer. It nests the WelfareBean list one level down, in
 * data, as the JSON does.
 */
package com.jalnoren.plugin.babybusad.bean;

import com.jalnoren.bean.WelfareBean;

import java.util.List;

/**
 * The welfare (activity) config answer; DataBean holds its list.
 */
public class WelfareAdBean {

    private DataBean data;

    public static class DataBean {

        private List<WelfareBean> list;

        public List<WelfareBean> getList() {
            return list;
        }
    }
}
