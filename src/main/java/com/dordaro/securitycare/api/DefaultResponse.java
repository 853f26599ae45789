package com.dordaro.securitycare.api;

/**
 * Body type of calls whose answer is not read.
 */
public class DefaultResponse {
}
