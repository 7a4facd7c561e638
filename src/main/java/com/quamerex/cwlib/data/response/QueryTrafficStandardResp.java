/*
 * Flow standard reply whose body is a QueryTrafficStandardInfo with no wrapper class.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.QueryTrafficStandardInfo;

/**
 * 查询流量标准返回
 *
 */
public class QueryTrafficStandardResp extends BaseResp {

    public QueryTrafficStandardInfo body;

}
