/*
 * Implements the remote cache interface on one shared Redis cluster client, which the cache
 * manager supplies after it is built from a config file. Each operation turns keys and fields into
 * bytes and values into stored data through BytesCoverUtil, and turns replies back the same way,
 * so every reader and writer must share that conversion. Most methods catch exceptions, print them
 * and return a default such as null, false, 0 or an empty collection. No method uses the
 * redisInstance or isHash arguments to choose a connection. Batch methods loop over single-key
 * calls.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis;

import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisCacheManager;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util.BytesCoverUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gemini.blueprint.context.support.internal.classloader.CachingBundleClassLoaderFactory;
import org.osgi.framework.Bundle;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

public class RedisClusterCacheService implements  IRemoteCacheService{
private RedisCacheManager manager;
/**
 * Builds a class loader for a bundle, used by get when the caller passes one.
 */
private CachingBundleClassLoaderFactory loaderClassFactoryWithCache = new CachingBundleClassLoaderFactory();
/**
 * Set once in the constructor and shared by every method.
 */
private JedisCluster jedis =null;
/**
 * The manager is built from the file before the client is read through the manager's static
 * accessor.
 */
public RedisClusterCacheService(String redisConfigFile){
	this.manager	=	new RedisCacheManager(redisConfigFile);
	jedis = RedisCacheManager.getJedis();
}

public RedisCacheManager getManager() {
	return manager;
}
/**
 * Only the manager is replaced; the jedis field keeps the client taken in the constructor.
 */
public void setManager(RedisCacheManager manager) {
	this.manager = manager;
}

@Override
public Object put(String key, Object value, String redisInstance, boolean isHash) {
	// A null or empty key skips the write, but the value is still returned as if it were stored.
	if(key!=null && !"".equals(key)){
		key.trim();
		jedis.set(BytesCoverUtil.getBytes(key),BytesCoverUtil.coverToData(value));
		}
	return value;
}

@Override
public Object put(String key, Object value, int TTL, String redisInstance,
		boolean isHash) {
	if(key!=null && !"".equals(key)){
	key.trim();
	// TTL is in seconds, so TTL 60 makes the key vanish a minute after this write.
	jedis.setex(BytesCoverUtil.getBytes(key),TTL,BytesCoverUtil.coverToData(value));}
	return value;
}

@Override
public boolean add(String key, Object value, String redisInstance, boolean isHash) {
	if(key!=null && !"".equals(key)){
	key.trim();
	// Written only when the key is absent.
	return jedis.setnx(BytesCoverUtil.getBytes(key),BytesCoverUtil.coverToData(value))==1;
	}
	return false;
}

@Override
public boolean add(String key, Object value, Date expiry, String redisInstance,
		boolean isHash) {
	// PX takes the milliseconds left until expiry, so an expiry 30000 ms ahead gives PX 30000. The
	// reply is "OK" only when the key was written, so an existing key yields false.
	if(key!=null && !"".equals(key)){
	key.trim();
	// Written only when the key is absent, and expires at expiry.
	return "OK".equals(jedis.set(BytesCoverUtil.getBytes(key),BytesCoverUtil.coverToData(value),BytesCoverUtil.getBytes("NX"),BytesCoverUtil.getBytes("PX"),expiry.getTime()-System.currentTimeMillis()));}
	return false;
}

/**
 * Takes no bundle, so conversion runs under the caller's own context class loader. A String result
 * comes back trimmed; any other result is read a second time and that read is returned.
 */
public Object get(String key,String redisInstance, boolean isHash){
	 Object o =  get(key,null,redisInstance,isHash);
	 if(o instanceof String){
			return o.toString().trim();
				}else{
		        return get(key,null,redisInstance,isHash);
					}
			}

@Override
public Object get(String key, Bundle bundle, String redisInstance, boolean isHash) {
	Object obj=null;
// Kept so the finally block can restore it.
ClassLoader ccl = Thread.currentThread().getContextClassLoader();
ClassLoader classLoader; 
if(bundle != null) { 
// use the bundle 
classLoader = loaderClassFactoryWithCache.createClassLoader(bundle); 
} else { 
// keep the caller's context class loader 
classLoader = ccl; 
} 
try {
	// The loader is swapped only around the read and the conversion, and the finally block puts
	// the caller's loader back even if an exception escapes.
	Thread.currentThread().setContextClassLoader(classLoader); 

	if(key!=null && !"".equals(key)){
		try{
		
	 	byte[] b= jedis.get(BytesCoverUtil.getBytes(key));
	 	obj	=	BytesCoverUtil.coverToValue(b);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
} catch(Exception e){
	e.printStackTrace();
}finally {
	Thread.currentThread().setContextClassLoader(ccl); 
	} 

	// Null for a null or empty key, or when the read or conversion failed.
	return obj;
}

@Override
public Object remove(String key, String redisInstance, boolean isHash) {
	Object obj=null;
	// Jedis returns the count of keys deleted, so a caller gets a Long of 0 or 1, not the old
	// value.
	obj = jedis.del(key);
	return obj;
}

@Override
public boolean containsKey(String key, String redisInstance, boolean isHash) {
	boolean contains	=	false;
	try{
	// An error prints and yields false, the same as a missing key.
	contains=jedis.exists(BytesCoverUtil.getBytes(key));
	}catch(Exception e){
		e.printStackTrace();
	}
	return contains;
}

@Override
public Set<String> getKeysByPattern(String pattern, String redisInstance,
		boolean isHash) {
	// A HashSet, so a key seen on more than one node is listed once.
	Set<String> set	=	new HashSet<String>();
	// Each node holds only its own slots, so every node is asked.
	for(JedisPool node : jedis.getClusterNodes().values()){
		Jedis nodeJedis	=	node.getResource();
		try{
			set.addAll(nodeJedis.keys(pattern));
		}finally{
			// Closing hands the connection back to its pool, even when keys throws.
			nodeJedis.close();
		}
	}
 return set;
}

@Override
public List<Object> getList(String key, String redisInstance, boolean isHash) {
	List<Object> list	=	new ArrayList<Object>();
	try{
		// LRANGE treats its end index as inclusive and clamps it to the list, so for a list of 3
		// the range 0..3 returns all 3 elements.
		List<byte[]> tplist = jedis.lrange(BytesCoverUtil.getBytes(key), 0, jedis.llen(BytesCoverUtil.getBytes(key)));
		for(byte[] lb : tplist){
			list.add(BytesCoverUtil.coverToValue(lb));
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return list;
}

@Override
public long hdel(String key, String field, String redisInstance, boolean isHash) {
	long delres=0l;
	// Returns the number of fields removed: 1 if the field existed, else 0.
	delres=jedis.hdel(BytesCoverUtil.getBytes(key), BytesCoverUtil.getBytes(field));
	return delres;
}

@Override
public boolean hdelall(String key, String redisInstance, boolean isHash) {
	boolean delres=false;
	try{
	// Fields are read from the hash and then deleted one command at a time, so a missing or empty
	// hash still returns true.
	Map<String, String> map = jedis.hgetAll(key);
	Iterator keyterator=map.entrySet().iterator();
	while(keyterator.hasNext()){  
	    Map.Entry entry = (Map.Entry)keyterator.next(); 
	jedis.hdel(BytesCoverUtil.getBytes(key), BytesCoverUtil.getBytes(entry.getKey().toString()));
	}
	delres=true;
	}catch(Exception e){
		delres=false;
		e.printStackTrace();
	}
	return delres;
}

@Override
public Boolean hexists(String key, String field, String redisInstance, boolean isHash) {
	boolean checkres=false;
	try{
		// An error prints and yields false, the same as a missing field.
		checkres=jedis.hexists(BytesCoverUtil.getBytes(key), BytesCoverUtil.getBytes(field));
	}catch(Exception e){
		e.printStackTrace();
	}
	return checkres;
}

@Override
public Object hget(String key, String field, String redisInstance, boolean isHash) {
	 Object obj=null;
	 try{
		 byte[] b= jedis.hget(BytesCoverUtil.getBytes(key), BytesCoverUtil.getBytes(field));
		obj=BytesCoverUtil.coverToValue(b);
	 }catch(Exception e){
		 e.printStackTrace();
	 }
	return obj;
}

@Override
public Map<String, Object> hgetAll(String key, String redisInstance, boolean isHash) {
	Map<String, Object> mp=	new HashMap<String, Object>();
	try{
		// Field names become strings and values are converted back; a missing key or an error
		// leaves the map empty.
		Map<byte[], byte[]> bytemp=	jedis.hgetAll(BytesCoverUtil.getBytes(key));
		Iterator keyterator=bytemp.entrySet().iterator();
		while(keyterator.hasNext()){  
		    Map.Entry entry = (Map.Entry)keyterator.next(); 
		    String keys		 =BytesCoverUtil.getString((byte[]) entry.getKey());
		    Object ob		 = BytesCoverUtil.coverToValue((byte[]) entry.getValue());
		    mp.put(keys, ob);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return mp;
}

@Override
public long hput(String key, String field, Object value, String redisInstance,
		boolean isHash) {
	long putres=0l;
	try{
		// HSET returns 1 when the field is new and 0 when an existing field is overwritten.
		putres = jedis.hset(BytesCoverUtil.getBytes(key),BytesCoverUtil.getBytes(field), BytesCoverUtil.coverToData(value));
	}catch(Exception e){
		e.printStackTrace();
	}
	return putres;
}

@Override
public long hput(String key, String field, Object value, int TTL, String redisInstance,
		boolean isHash) {
	long putres=0l;
	try{
		putres = jedis.hset(BytesCoverUtil.getBytes(key),BytesCoverUtil.getBytes(field), BytesCoverUtil.coverToData(value));
		// The TTL covers the whole hash key, not one field, and each call restarts it.
		jedis.expire(BytesCoverUtil.getBytes(key), TTL);
	}catch(Exception e){
		e.printStackTrace();
	}
	return putres;
}

@Override
public long incr(String key, String redisInstance, boolean isHash) {
	long returnres=0l;
	try{
		// Redis starts a missing key at 0, so the first call returns 1; an error prints and
		// returns 0.
		returnres=jedis.incr(BytesCoverUtil.getBytes(key));
	}catch(Exception e){
		e.printStackTrace();
	}
	return returnres;
}

@Override
public long lpush(String key, Object value, String redisInstance, boolean isHash) {
	long pushres	=	0l;
	try{
		// Returns the list length after the push.
		pushres=jedis.lpush(BytesCoverUtil.getBytes(key), BytesCoverUtil.coverToData(value));
	}catch(Exception e){
		e.printStackTrace();
	}
	return pushres;
}

@Override
public Object rpop(String key, String redisInstance, boolean isHash) {
	Object rpobj	=	null;
	try{
		// Pops from the tail, so values pushed with lpush come out in first-in, first-out order.
		byte[] listob	=	jedis.rpop(BytesCoverUtil.getBytes(key));
		rpobj= BytesCoverUtil.coverToValue(listob);
	}catch(Exception e){
		e.printStackTrace();
	}
	return rpobj;
}

@Override
public long sadd(String key, Object value, String redisInstance, boolean isHash) {
	long saddres=0l;
	try{
		// Set members are compared as stored bytes: 1 means added, 0 means already present.
		saddres=jedis.sadd(BytesCoverUtil.getBytes(key), BytesCoverUtil.coverToData(value));
	}catch(Exception e){
		e.printStackTrace();
	}
	return saddres;
}

@Override
public long smove(String skey,String dkey, Object value, String redisInstance, boolean isHash) {
	long smoveres	=	0l;
	try{
		// Returns 1 when the member moved, 0 when the source set did not hold it. Redis Cluster
		// only runs SMOVE when both keys hash to the same slot.
		smoveres=jedis.smove(BytesCoverUtil.getBytes(skey), BytesCoverUtil.getBytes(dkey), BytesCoverUtil.coverToData(value));
	}catch(Exception e){
		e.printStackTrace();
	}
	return smoveres;
}

@Override
public long srem(String key, Object value, String redisInstance, boolean isHash) {
	long srmoveres=0l;
	try{
		// Returns the number of members removed, 0 or 1.
		srmoveres=jedis.srem(BytesCoverUtil.getBytes(key), BytesCoverUtil.coverToData(value));
	}catch(Exception e){
		e.printStackTrace();
	}
	return srmoveres;
}

@Override
public long batchHPut(Map<String, Object> hmaps, String redisInstance, boolean isHash) {
	// Key by key: a cluster has no pipeline across slots.
	try{
		for(String bgkey : hmaps.keySet()){
			// Each value is cast to a field map. A non-map value throws, and the outer catch then
			// stops the loop, so keys before it stay written. The method returns 1 in every case.
			hmput(bgkey, (Map<String, Object>) hmaps.get(bgkey), redisInstance, isHash);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return 1;
}

@Override
public long batchHDelete(Map<String, Object> key_fieldKey, String redisInstance,
		boolean isHash) {
	try{
		for(String bgkey : key_fieldKey.keySet()){
			// Removes only the one field mapped to each key.
			hdel(bgkey, (String) key_fieldKey.get(bgkey), redisInstance, isHash);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return 1;
}

@Override
public long batchDelete(List<Object> bkeys, String redisInstance, boolean isHash) {
	try{
		for(Object bkey : bkeys){
			// A null element throws on toString and ends the loop, leaving the keys before it
			// deleted.
			remove(bkey.toString(), redisInstance, isHash);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return 1;
}

@Override
public long expire(String key, int ttl, String redisInstance, boolean isHash) {
	long res=0l;
	if(key!=null && !"".equals(key)){
			try{
				// EXPIRE returns 1 when the timeout was set and 0 when the key does not exist.
				res=jedis.expire(BytesCoverUtil.getBytes(key),ttl);
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	return res;
}

@Override
public long hmput(String key, int ttl, Map<String, Object> map, String redisInstance,
		boolean isHash) {
	// Starts at 1, so a null or empty key returns 1 without writing; only a failure sets 0.
	long res=1;
	if(key!=null && !"".equals(key)){
				try{
		Map<byte[], byte[]> tmap	=	new HashMap<byte[], byte[]>();
		Iterator keyterator=map.entrySet().iterator();
		while(keyterator.hasNext()){  
		    Map.Entry entry = (Map.Entry)keyterator.next(); 
		    // Each value is looked up again by the string form of its key, which for a
		    // String-keyed map is the entry's own value.
		    tmap.put(BytesCoverUtil.getBytes(entry.getKey().toString()), BytesCoverUtil.coverToData(map.get(entry.getKey().toString())));
		}
		jedis.hmset(BytesCoverUtil.getBytes(key), tmap);
		// A separate command after HMSET; the TTL in seconds covers the whole hash.
		jedis.expire(BytesCoverUtil.getBytes(key), ttl);
		return res;
				}catch(Exception e){
					res=0;
					e.printStackTrace();
				}
			}
		return res;
}

@Override
public List<Object> hmget(String key, String[] fields, String redisInstance,
		boolean isHash) {
	List<Object> oblist	=	new ArrayList<Object>();
	if(key!=null && !"".equals(key)){
		try{
			// Fields keep their order, and HMGET replies in that same order, so index i of the
			// result matches fields[i].
			byte[][] bs		=	new byte[fields.length][];
			for(int i=0;i<fields.length;i++){
				bs[i]	=	BytesCoverUtil.getBytes(fields[i]);
			}
			List<byte[]> list=	jedis.hmget(BytesCoverUtil.getBytes(key), bs);
			for(int j=0;j<list.size();j++){
				Object ob	=	BytesCoverUtil.coverToValue(list.get(j));
				oblist.add(ob);
			}
			return oblist;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	return oblist;
}

@Override
public long hmput(String key, Map<String, Object> map, String redisInstance,
		boolean isHash) {
	// Same return rule as the TTL variant: 1 for an empty key or success, 0 only on failure.
	long res=1;
	if(key!=null && !"".equals(key)){
				try{
		Map<byte[], byte[]> tmap	=	new HashMap<byte[], byte[]>();
		Iterator keyterator=map.entrySet().iterator();
		while(keyterator.hasNext()){  
		    Map.Entry entry = (Map.Entry)keyterator.next(); 
		   	Object ob=	map.get(entry.getKey().toString());
		    tmap.put(BytesCoverUtil.getBytes(entry.getKey().toString()), BytesCoverUtil.coverToData(ob));
		}
		jedis.hmset(BytesCoverUtil.getBytes(key), tmap);
		return res;
				}catch(Exception e){
					res=0;
					e.printStackTrace();
				}
			}
		return res;
}

@Override
public long hincr(String key, String field,long addBy, String redisInstance, boolean isHash) {
	long returnres=0l;
	try{
		// HINCRBY starts a missing field at 0, so addBy 5 on a new field returns 5.
		returnres=jedis.hincrBy(key, field, addBy);
	}catch(Exception e){
		e.printStackTrace();
	}
	return returnres;
}


/**
 * Loads the Spring XML files under config/spring, takes the "redisManager" bean and writes one
 * string key.
 */
public static void main(String[] args) {
	ApplicationContext factory=new FileSystemXmlApplicationContext("config/spring/*.xml");
	RedisClusterCacheService rs	=	factory.getBean("redisManager",RedisClusterCacheService.class);
	rs.put("ccc1", "ccc1", "default", false);
}

@Override
public List<Map> batchGet(List<Object> keylist,String redisInstance, boolean isHash) {
	// One map per input key, in input order; a missing key gives an empty map, and on an error the
	// list holds only the maps read before it.
	List<Map> finalList	=	new ArrayList<Map>();
	try{
		for(int i=0;i<keylist.size();i++){
			Map mp = new HashMap<String, Object>();
			Map<byte[], byte[]> tempmap = jedis.hgetAll(BytesCoverUtil.getBytes(keylist.get(i).toString()));
			Iterator keyterator=tempmap.entrySet().iterator();
			while(keyterator.hasNext()){  
			    Map.Entry entry = (Map.Entry)keyterator.next(); 
			    String keys		 =BytesCoverUtil.getString((byte[]) entry.getKey());
			    Object ob		 = BytesCoverUtil.coverToValue((byte[]) entry.getValue());
			    mp.put(keys, ob);
			}
			finalList.add(mp);
		}
		return finalList;
	}catch(Exception e){
		e.printStackTrace();
	}
	return finalList;
}




}
