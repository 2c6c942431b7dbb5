/*
 * Registers extension functions that read a JSONObject from the context attribute named by the
 * node's source setting and store one derived value under the node's own attribute id. Every
 * method follows the same path: it reads settings through InExt and throws PError 1002 when
 * TL.isEmpty reports the required names empty. It then returns quietly when the source value is
 * empty, and writes a result only for a JSONObject. Any other type is just logged, so nothing is
 * written and the target attribute keeps whatever it held.
 */
package tech.ixnolio.mcore.ext;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.ext.Ext;
import tech.ixnolio.mcore.handle.ext.ExtService;
import tech.ixnolio.mcore.handle.ext.InExt;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

@ExtService
public class JSONObjectFnExt {

    protected static final Logger LOG = LogManager.getLogger();
    
    /**
     * Stores the result of unwrapJArray on the source object; only source is required.
     */
    @Ext("json:unwarp")
    public void unwrap(InExt in,IContext ctx) {
        String source = in.get(ctx,"source");

        if( TL.isEmpty( source ) ) {
            throw new PError( 1002,MessageFormat.format("配置节点属性source->{0}不能为空，请检查",source) );
        }

        Object obj = ctx.attr(source);
        if( TL.isEmpty( obj ) ) {
            LOG.info("获取源「{}」的值为空{}",source,obj);
            return ;
        }
        if( obj instanceof JSONObject ) {
            ctx.attr(in.getAttrId(), ((JSONObject)obj).unwrapJArray() );
        }
        else {
            LOG.info("json:unwarp 函数仅支持JSONObject，不支持值类型「{}」",obj.getClass());
        }
    }

    /**
     * Stores what containsKeyEx returns for key pk, so source and pk are both required.
     */
    @Ext("json:contain")
    public void contain(InExt in,IContext ctx) {
        String source = in.get(ctx,"source");
        String pk = in.get(ctx,"pk");

        if( TL.isEmpty( source,pk ) ) {
            throw new PError( 1002,MessageFormat.format("配置节点属性source->{0},pk->{1}不能为空，请检查",source,pk) );
        }

        Object obj = ctx.attr(source);
        if( TL.isEmpty( obj ) ) {
            LOG.info("获取源「{}」的值为空{}",source,obj);
            return ;
        }
        if( obj instanceof JSONObject ) {
            ctx.attr(in.getAttrId(), ((JSONObject)obj).containsKeyEx(pk) );
        }
        else {
            LOG.info("json:contain 函数仅支持JSONObject，不支持值类型「{}」",obj.getClass());
        }
    }

    @Ext("json:clone")
    public void cloneByKeys(InExt in,IContext ctx) {
        String source = in.get(ctx,"source");
        String keys = in.get(ctx,"keys");

        if( TL.isEmpty( source,keys ) ) {
            throw new PError( 1002,MessageFormat.format("配置节点属性source->{0},keys->{1}不能为空，请检查",source,keys) );
        }

        Object obj = ctx.attr(source);
        if( TL.isEmpty( obj ) ) {
            LOG.info("获取源「{}」的值为空{}",source,obj);
            return ;
        }
        if( obj instanceof JSONObject ) {
            // Keys are split on commas without trimming, so "a, b" yields "a" and " b".
            List lst = Arrays.asList(keys.split(","));
            ctx.attr(in.getAttrId(), ((JSONObject)obj).cloneByKeysEx(lst) );
        }
        else {
            LOG.info("json:contain 函数仅支持JSONObject，不支持值类型「{}」",obj.getClass());
        }
    }

    /**
     * The default is looked up as a context attribute named by dval, not used literally; when it
     * is empty or not a JSONArray, a new empty JSONArray is passed to getJSONArrayEx instead.
     */
    @Ext("json:getArray")
    public void getJSONArray(InExt in,IContext ctx) {
        String source = in.get(ctx,"source");
        String pk = in.get(ctx,"pk");
        String dval = in.get(ctx,"dval");

        if( TL.isEmpty( source,pk ) ) {
            throw new PError( 1002,MessageFormat.format("配置节点属性source->{0},pk->{1}不能为空，请检查",source,pk) );
        }

        Object obj = ctx.attr(source);
        if( TL.isEmpty( obj ) ) {
            LOG.info("获取源「{}」的值为空{}",source,obj);
            return ;
        }

        // The default is resolved before the source type is checked, so its log lines appear even
        // when the source turns out not to be a JSONObject.
        Object _dval = ctx.attr(dval);
        JSONArray _dvl_obj = new JSONArray();
        if( TL.isEmpty( _dval ) ) {
            LOG.info("获取缺省值「{}」的值为空{}",dval,_dval);
        }
        else if( _dval instanceof JSONArray ) {
            _dvl_obj = (JSONArray)_dval;
        }
        else {
            LOG.info("获取缺省值「{}」的值类型「{}」非JSONArray",dval,_dval.getClass());
        }

        if( obj instanceof JSONObject ) {
            ctx.attr(in.getAttrId(), ((JSONObject)obj).getJSONArrayEx(pk,_dvl_obj) );
        }
        else {
            LOG.info("json:getArray 函数仅支持JSONObject，不支持值类型「{}」",obj.getClass());
        }
    }

    /**
     * Stores getEx(pk) of the source object, whatever type that value has.
     */
    @Ext("json:get")
    public void  getEx(InExt in,IContext ctx) {
        String source = in.get(ctx,"source");
        String pk = in.get(ctx,"pk");

        if( TL.isEmpty( source,pk ) ) {
            throw new PError( 1002,MessageFormat.format("配置节点属性source->{0},pk->{1}不能为空，请检查",source,pk) );
        }

        Object obj = ctx.attr(source);
        if( TL.isEmpty( obj ) ) {
            LOG.info("获取源「{}」的值为空{}",source,obj);
            return ;
        }

        if( obj instanceof JSONObject ) {
            ctx.attr(in.getAttrId(), ((JSONObject)obj).getEx(pk) );
        }
        else {
            LOG.info("json:getArray 函数仅支持JSONObject，不支持值类型「{}」",obj.getClass());
        }
    }
}
