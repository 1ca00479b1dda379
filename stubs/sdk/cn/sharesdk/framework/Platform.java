/*
 * Stand-in for ShareSDK, which no registry serves: the platform a share went to.
 */
package cn.sharesdk.framework;

public class Platform {
}
