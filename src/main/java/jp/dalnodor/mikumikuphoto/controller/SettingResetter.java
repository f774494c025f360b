package jp.dalnodor.mikumikuphoto.controller;

/**
 * 設定の初期化
 * 
 */
public class SettingResetter
{
}
