/*
 * Declares one contract: implementers report an int count through getLinePageCount.
 */
package com.viewpagerindicator;

public interface LinePageCounter {

     int getLinePageCount();
}
