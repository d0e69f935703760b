// Stand-in for the channel framework (not served here): an order, passed to checkOrder.
package com.netease.ntunisdk.base;

public class OrderInfo {
}
