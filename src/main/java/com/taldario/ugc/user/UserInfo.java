/*
 * Per-user state held in private string fields, most with a setter and getter pair whose names
 * gain a "User" prefix, such as setUserstatus and getUserstatus for status. Each getter
 * substitutes "-1" for a field that was never set or was set to null, so a caller cannot tell a
 * missing value from a stored "-1".
 */
package com.taldario.ugc.user;

public class UserInfo{

    private String hasnewcoupon;
    private String status;

    private String havereleasecoupon;

    private String merchant_id;

    private String userid;

    private String username;

    private String password;
    
    private String imglog;
    private String imglog2;
    private String poi_count;
    private String userphone;

    
    /**
     * setUserimglog2 and getUserimglog2 read and write the imglog2 field; the other pairs below
     * follow the same naming.
     */
    public void setUserimglog2(String imglog2)
    {
    	this.imglog2=imglog2;
    }
    public String getUserimglog2()
    {
        // "-1" stands in for null here and in every getter below, so callers never receive null.
        return imglog2==null?"-1":this.imglog2;
    }

    public void setUserpoi_count(String poi_count)
    {
    	this.poi_count=poi_count;
    }
    public String getUserpoi_count()
    {
        return poi_count==null?"-1":this.poi_count;
    }

    public void setUsermerchant_id(String merchant_id)
    {
    	this.merchant_id=merchant_id;
    }
    public String getUsermerchant_id()
    {
        return merchant_id==null?"-1":this.merchant_id;
    }
  
    
    public void setUserhavereleasecoupon(String havereleasecoupon)
    {
    	this.havereleasecoupon=havereleasecoupon;
    }
    public String getUserhavereleasecoupon()
    {
        return havereleasecoupon==null?"-1":this.havereleasecoupon;
    }
    
    
    public void setUserhasnewcoupon(String hasnewcoupon)
    {
    	this.hasnewcoupon=hasnewcoupon;
    }
    public String getUserhasnewcoupon()
    {
        return hasnewcoupon==null?"-1":this.hasnewcoupon;
    }
    

    public void setUserimglog(String imglog)
    {
    	this.imglog=imglog;
    }
    public String getUserimglog()
    {
        return imglog==null?"-1":this.imglog;
    }
    
    
    public void setUserstatus(String status)
    {
    	this.status=status;
    }
    public String getUserstatus()
    {
        return status==null?"-1":this.status;
    }
    
    
    public void setUseruserid(String userid)
    {
    	this.userid=userid;
    }
    public String getUseruserid()
    {
        return userid==null?"-1":this.userid;
    }
    
    public void setUserpassword(String password)
    {
    	this.password=password;
    }
    public String getUserpassword()
    {
        return password==null?"-1":this.password;
    }
    
   
    
    public void setUserphone(String userphone)
    {
    	this.userphone=userphone;
    }
    public String getUserphone()
    {
        return userphone==null?"-1":this.userphone;
    }  
    
}
