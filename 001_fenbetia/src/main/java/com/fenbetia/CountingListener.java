/*
 * Counts onIncrement calls in a public field and ignores the other two callbacks.
 */
package com.fenbetia;

class CountingListener
  implements CellListener
{
  public int count = 0;

  public void onIncrement(int floor, int accuracy)
  {
    count++;
  }

  public void onEventB(int floor, int status)
  {
  }

  public void onEventC(int floor, int status)
  {
  }
}
