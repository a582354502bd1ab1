/**
 * Calls public methods by reflection, on classes the launcher does not compile against.
 */
final class ReflectUtil
{
  private ReflectUtil()
  {
  }

  static Object invoke(Object target, String method)
    throws Exception
  {
    return invoke(target, method, new Class<?>[0], new Object[0]);
  }

  static Object invoke(Object target, String method, Class<?>[] params, Object[] args)
    throws Exception
  {
    return target.getClass().getMethod(method, params).invoke(target, args);
  }

  static Object invokeStatic(Class<?> cls, String method)
    throws Exception
  {
    return cls.getMethod(method).invoke(null);
  }
}
