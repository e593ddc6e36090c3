// Stand-in for the platform's key of the custom system parameters.
package kd.bos.entity.param;

public class CustomParam {
}
