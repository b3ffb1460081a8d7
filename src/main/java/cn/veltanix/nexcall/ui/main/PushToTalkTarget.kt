/*
 * The three push-to-talk destinations: AI command, thread composer and template content.
 */
package cn.veltanix.nexcall.ui.main

enum class PushToTalkTarget {
    AiCommand, ThreadComposer, TemplateContent;
}
