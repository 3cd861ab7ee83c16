package cn.net.welvatro.dlnationtax.business.service;

/**
 * 税号服务接口
 *
 */
public interface CodeService {
  
  /**
   * 编码
   * @param info 税号信息
   * @return
   */
  public String encode(String[] info);
  
  /**
   * 解码
   * @param encCode 编码
   * @return 税号信息
   */
  public String[] decode(String encCode);
}
