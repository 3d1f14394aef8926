package app.api;

public interface SourcedLabel extends Named, core.Base { }
