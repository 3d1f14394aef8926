package app.util;

public interface PermissionCallback
{
  void accept(Object activityOrFragment, int requestCode, int result);
}
