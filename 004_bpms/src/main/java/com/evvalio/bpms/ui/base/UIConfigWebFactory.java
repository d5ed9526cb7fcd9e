/*
 * Builds the design-time configuration object for a UI control by reflection. creator scans the
 * public fields of UIConstant and picks the first field whose value contains the requested id. It
 * asks getClassName to turn that field into a class name, then calls that class's (String, String,
 * UserContext) constructor. getClassName also writes the group it derives into the static uiGroup,
 * and creator passes that value to the constructor. So getClassName must run before newInstance,
 * and that field is shared by every caller.
 */
package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.constant.UIConstant;
import com.evvalio.bpms.util.ClassReflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class UIConfigWebFactory {

  /**
   * Holds the group from the most recent getClassName call. It is overwritten on every lookup and
   * read immediately afterwards by creator.
   */
  private static String uiGroup = "";

  /**
   * 获取UI控件配置实例
   * 
   * @param me
   * @param uiId
   * @return
   */
  public static BaseUIConfigWeb creator(UserContext me, String uiId) {
    Class act = UIConstant.class;
    Field[] fields = act.getFields();
    for (Field field : fields) {
      try {
        // Fields ending in _NAME or LIST are skipped. Only the remaining constants are compared
        // with uiId.
        if (field.getName().endsWith("_NAME") || field.getName().endsWith("LIST")) {
          continue;
        }

        // Field.get ignores its argument for a static field, so this reads the constant's value.
        String uiConstantName = field.get(field.getName()).toString();
        // Matching is by substring, not equality. The first field, in getFields order, whose value
        // contains uiId is the one used.
        if (uiConstantName.indexOf(uiId) > -1) {

          String className = getClassName(field);
          Class[] parameterTypes = { String.class, String.class, UserContext.class };
          Constructor cons = null;
          try {
            cons = ClassReflect.getConstructor(className, parameterTypes);
            return (BaseUIConfigWeb) (cons.newInstance(new Object[] { uiId, uiGroup, me }));
          } catch (java.lang.ClassNotFoundException ce) {
            ce.printStackTrace(System.err);
            return null;
          } catch (NoSuchMethodException ne) {
            ne.printStackTrace(System.err);
            return null;
          } catch (Exception e) {
            e.printStackTrace(System.err);
            return null;
          }

        }

      } catch (IllegalArgumentException e) {
        e.printStackTrace(System.err);
      } catch (IllegalAccessException e) {
        e.printStackTrace(System.err);
      }
    }

    return null;
  }

  /**
   * 根据UI常量反射获取类的全名
   * 
   * @param field
   * @return
   */
  private static String getClassName(Field field) {
    String packageName = "com.evvalio.bpms.ui.";
    String tmpUiGroup = "";
    String uiId = "";
    String name = field.getName();
    String value = "";

    try {
      value = field.get(field.getName()).toString();

      // For example, a field named AWSUI_COMMON_TEXT holding AWSUI.Text gives group common (the
      // text between the AWSUI_ prefix and the last underscore, lowercased) and id Text. The
      // resulting class is com.evvalio.bpms.ui.common.text.design.UITextConfigWebImpl.
      tmpUiGroup = name.substring("AWSUI_".length(), name.lastIndexOf("_")).toLowerCase();
      uiGroup = tmpUiGroup;
      uiId = value.substring("AWSUI.".length());

      return packageName + tmpUiGroup + "." + uiId.toLowerCase() + ".design.UI" + uiId + "ConfigWebImpl";

    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }

    return "";
  }

  public static void main(String[] args) {
    BaseUIConfigWeb uiConfig = UIConfigWebFactory.creator(null, "AWSUI.Text");
    System.out.println(uiConfig.getConfigWebPage(""));
  }

}
