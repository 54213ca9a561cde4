package amazon.emr.metrics;

/**
 * Client of the instance controller. ChunkUtil only names its types; nothing calls it.
 */
public class InstanceControllerRpcClient {
  /**
   * Has no fields or methods.
   */
  public static class GetPolicyResponse {
  }
}
