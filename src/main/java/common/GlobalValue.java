package common;

/**
 * Values shared by the older screens. The messaging service only constructs it.
 */
public class GlobalValue {
}
