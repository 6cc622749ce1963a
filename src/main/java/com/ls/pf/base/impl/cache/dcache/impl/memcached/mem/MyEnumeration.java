/*
 * Walks a fixed array in index order as an Enumeration.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

import java.util.Enumeration;

class MyEnumeration<T> implements Enumeration<T>{  

	
        /**
         * count is the next index to return; length is fixed at construction.
         */
        int count,length;  
        
        T[]dataArray; 
        
        MyEnumeration(T[] dataArray){  
            this.dataArray=dataArray;  
            length=dataArray.length;  
            count=0;  
        }  
          
        public boolean hasMoreElements() {  
            return count<length;  
        }  
          
        public T nextElement() {  
            // Past the end, the array access throws ArrayIndexOutOfBoundsException, so call
            // hasMoreElements first.
            return dataArray[count++];  
        }  
    }
