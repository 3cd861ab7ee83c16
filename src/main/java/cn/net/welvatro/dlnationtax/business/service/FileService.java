package cn.net.welvatro.dlnationtax.business.service;

/**
 * 文件服务接口
 *
 */
public interface FileService {

  /**
   * 写入密码
   * @param password 要写入的密码(以MD5形式保存)
   * @return 写入是否成功(true-成功，false-失败)
   */
  public boolean writePassword(String password);
  
  /**
   * 校验用户口令(MD5加密)是否正确
   * @param password 待校验的口令字
   * @return 校验结果(true-口令校验正确，false-口令错误)
   */
  public boolean verifyPassword(String password);
  
  /**
   * 更改密码
   * @param oldPassword 原来的口令
   * @param newPassword 新口令
   * @return 处理结果(true-更改口令成功，false-更改口令失败)
   */
  public boolean changePassword(String oldPassword, String newPassword);
  
  /**
   * 读取税号
   * @param password 口令字
   * @return 获取的税号(null-无结果)
   */
  public String[] readCodes(String password);
  
  /**
   * 写入税号
   * @param password 口令字
   * @param info 明文税号信息
   * @return 写入结果
   */
  public boolean writeCodes(String password, String[] info);
  
  /**
   * 判断是否是首次使用
   * @return 首次使用标识
   */
  public boolean isNewUser();
  
  /**
   * 设置用户状态
   * @param flag 用户标识状态
   */
  public void setNewUser(boolean flag);
}
