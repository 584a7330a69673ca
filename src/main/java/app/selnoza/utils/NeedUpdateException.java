package app.selnoza.utils;

import java.io.IOException;

// HTTP_NOT_ACCEPTABLE == 406 request if need update
public class NeedUpdateException extends IOException {}
