package com.solvario.logger

import androidx.core.content.FileProvider

/**
 * The logger's own file provider (authority com.solvario.logger.provider, see Logger.shareLog): a
 * FileProvider class serves one authority, so the app's provider and this one are two classes.
 */
class LoggerFileProvider : FileProvider()
