package com.tridium.webstart.service;

/**
 * The process service of the launcher, as Java Web Start's; nothing calls on it yet.
 */
public interface ProcessService
{
}
