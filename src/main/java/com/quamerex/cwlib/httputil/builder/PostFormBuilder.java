package com.quamerex.cwlib.httputil.builder;

import com.quamerex.cwlib.httputil.request.OtherRequest;
import com.quamerex.cwlib.httputil.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * POST builder. The JSON params go as the body (application/json); with files added the body is
 * multipart/form-data: the JSON in the field "params", then one part per file.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder>
{
    private List<MultipartBody.Part> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file)
    {
        files.add(MultipartBody.Part.createFormData(name, filename,
                RequestBody.create(MediaType.parse("application/octet-stream"), file)));
        return this;
    }

    @Override
    public RequestCall build()
    {
        if (files.isEmpty())
        {
            return new OtherRequest(null, params, "POST", url, tag, params, headers, id).build();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("params", params);
        for (MultipartBody.Part part : files)
        {
            builder.addPart(part);
        }
        return new OtherRequest(builder.build(), null, "POST", url, tag, params, headers, id).build();
    }
}
